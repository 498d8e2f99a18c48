/*
 * Registers a probe and two SocksHandshake steps on the peer socket under named session keys, then
 * adds more probes through addProbes.
 */
package app.vpn

import app.vpn.TvLayeredDiagnostic.addProbes
import java.net.Socket

class TcpSessionHandler(private val timeoutMs: Int) :
    (Socket, (String) -> Unit, (String, Any) -> Unit) -> Unit {

    override fun invoke(peer: Socket, dataSink: (String) -> Unit, session: (String, Any) -> Unit) {
        session.invoke("TCP", ProbeTask4(peer, timeoutMs, 2))
        session.invoke("GREETING", SocksHandshake(peer, 0))
        session.invoke("CONNECT", SocksHandshake(peer, 1))
        addProbes(peer, dataSink, session)
    }
}

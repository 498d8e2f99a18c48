/*
 * Runs a TCP probe on a socket, records it under "TCP" in the session, then adds the layered
 * diagnostic probes.
 */
package app.vpn

import java.net.InetAddress
import java.net.Socket

class TcpProbe(val address: InetAddress) : (Socket, Function1<*, *>, Function2<String, Any, *>) -> Unit {
    override fun invoke(socket: Socket, statusCallback: Function1<*, *>, session: Function2<String, Any, *>) {
        val probe = j4.g_2(socket, 5, address)
        session.invoke("TCP", probe)
        TvLayeredDiagnostic.addProbes(socket, statusCallback, session)
    }
}

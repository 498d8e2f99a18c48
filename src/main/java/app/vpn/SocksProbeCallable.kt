/*
 * Supplies the SOCKS connectivity check for a task executor. While the engine runs, it probes the
 * local SOCKS endpoint at VpnState.socksPort() over default sockets. Otherwise it returns a
 * single-line skip report.
 */
package app.vpn

import java.util.concurrent.Callable
import javax.net.SocketFactory

class SocksProbeCallable : Callable<Any?> {
    override fun call(): Any? {
        return if (VpnState.isRunning) ConnectivityProbe.probe(
            "SOCKS",
            SocketFactory.getDefault(),
            SocksEndpoint(VpnState.socksPort()),
        ) else listOf("SOCKS: SKIP engine stopped")
    }
}

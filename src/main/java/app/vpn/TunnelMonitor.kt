package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService
import java.net.InetSocketAddress
import java.net.Socket

/** Liveness of the running tunnel: the service's TUN and the engine's local SOCKS port. */
object TunnelMonitor {
    val ready: Boolean get() = AntiblockVpnService.tunnelUp && isPortAlive(VpnState.socksPort())

    fun isPortAlive(port: Int): Boolean = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 400) } }.isSuccess
}

package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService
import java.net.InetSocketAddress
import java.net.Socket

/** The Auto monitor's health check of the running route. */
object HealthChecker {
    /** The tunnel and the engine run and the engine's local SOCKS port accepts a connection. */
    fun isHealthy(): Boolean {
        val service = AntiblockVpnService.instance ?: return false
        if (!AntiblockVpnService.tunnelRunning || !VpnState.engineRunning) return false
        return try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", service.socksPort), 1500) }
            true
        } catch (_: Exception) {
            false
        }
    }
}

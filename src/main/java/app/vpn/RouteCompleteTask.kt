package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Ends the readiness wait on the main thread: a live route gets its TUN, otherwise the start
 * fails for that epoch. A superseded generation does nothing.
 */
class RouteCompleteTask(
    private val service: AntiblockVpnService,
    private val generation: Int,
    private val epoch: Int,
    private val routeLive: Boolean,
    private val reason: String,
    private val siteTimeout: Boolean
) : Runnable {
    override fun run() {
        synchronized(service.stateLock) { service.readinessProbing = false }
        if (!service.isCurrentGeneration(generation)) return
        if (routeLive) {
            service.routeEpoch = epoch
            service.startTunnel(generation, epoch)
        } else {
            AntiblockVpnService.failTunnel(service, "$reason: Xray route/local SOCKS not ready", "\u274c VPN route is not ready", epoch)
        }
    }
}

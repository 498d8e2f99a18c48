package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.VpnUsageStats

/**
 * Session side-work around the TUN: the widgets and screens learn of each start and stop, and the
 * usage stats open a session on start, bank the TUN's bytes before it closes and end it on stop.
 */
object TunnelLifecycle {
    @JvmField val lock = Any()

    fun afterStart(service: AntiblockVpnService) {
        VpnUsageStats.onVpnUp(service)
        AntiblockState.broadcastState(service)
    }

    fun beforeStop(service: AntiblockVpnService) {
        VpnUsageStats.checkpointTun(service)
        service.log("tunnel stopping after " + (System.currentTimeMillis() - service.tunStartedAt) + " ms")
    }

    fun afterStop(service: AntiblockVpnService) {
        VpnUsageStats.onVpnDown(service)
        AntiblockState.broadcastState(service)
    }
}

package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/** Session side-work around the TUN: the widgets and screens learn of each start and stop. */
object TunnelLifecycle {
    @JvmField val lock = Any()

    fun afterStart(service: AntiblockVpnService) {
        AntiblockState.broadcastState(service)
    }

    fun beforeStop(service: AntiblockVpnService) {
        service.log("tunnel stopping after " + (System.currentTimeMillis() - service.tunStartedAt) + " ms")
    }

    fun afterStop(service: AntiblockVpnService) {
        AntiblockState.broadcastState(service)
    }
}

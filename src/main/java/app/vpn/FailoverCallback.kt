package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/** Reports a failover switch to the service, whose notification then shows the new route. */
class FailoverCallback(private val service: AntiblockVpnService, private val kind: Int) : Runnable {
    override fun run() {
        service.log("Auto-failover switch reported (kind=$kind)")
        service.mainHandler.post { service.refreshNotification() }
    }
}

package v1

import app.vpn.AntiblockState
import app.vpn.RouteCompleteTask
import app.vpn.VpnState
import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Readiness step of the service (app.vpn.RouteReloadTask state 1 under the service's names):
 * brings the route back when restoring, waits for the core's local SOCKS port, and posts
 * RouteCompleteTask, which builds the TUN or fails the start. The second constructor is the lane
 * reload of a running tunnel, which only logs the route it finds.
 */
class WorkerTask private constructor(
    private val readiness: Boolean,
    private val restoring: Boolean,
    private val service: AntiblockVpnService,
    private val generation: Int,
    private val epoch: Int,
    private val reason: String
) : Runnable {

    constructor(restoring: Boolean, service: AntiblockVpnService, generation: Int, epoch: Int, reason: String) :
        this(true, restoring, service, generation, epoch, reason)

    constructor(service: AntiblockVpnService, generation: Int, siteTimeout: Boolean, epoch: Int, reason: String) :
        this(false, siteTimeout, service, generation, epoch, reason)

    override fun run() {
        if (!readiness) {
            if (AntiblockVpnService.tunnelRunning && service.isCurrentGeneration(generation)) {
                service.log("LANE_RELOAD $reason epoch=${VpnState.routeEpoch.get()} live=${VpnState.isEpochLive(epoch)}")
            }
            return
        }
        val loaded = !restoring || (!AntiblockState.isUserStopped(service) && VpnState.restoreRoute(service.applicationContext))
        val routeEpoch = if (restoring) VpnState.routeEpoch.get() else epoch
        val routeLive = loaded && service.isCurrentGeneration(generation) &&
            service.isRouteReady(routeEpoch) && service.waitForSocks(reason) && service.isRouteReady(routeEpoch)
        service.mainHandler.post(RouteCompleteTask(service, generation, routeEpoch, routeLive, reason, false))
    }
}

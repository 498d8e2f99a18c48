package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Brings the tunnel back on the main thread after it dropped during a route switch, while the
 * route [routeEpoch] is still the newest and protection was on.
 */
class TunnelRestartTask(
    private val routeEpoch: Int,
    private val wasUp: Boolean,
    private val context: Context
) : Runnable {
    override fun run() {
        if (!wasUp || AntiblockVpnService.isTunnelUp || !VpnState.isRouteOwned(routeEpoch)) return
        RouteManager.restartTunnel(context)
    }
}

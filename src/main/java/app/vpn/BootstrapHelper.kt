package app.vpn

import android.content.Context

/** Shows a newly saved white entry: the widgets and status redraw with the current route. */
object BootstrapHelper {
    fun refreshVpn(ctx: Context) {
        RouteManager.refreshWidgetsNow(ctx)
    }
}

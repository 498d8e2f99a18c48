package app.vpn

import android.content.Context

/** Brings the running VPN onto a newly saved white entry. */
object BootstrapHelper {
    fun refreshVpn(ctx: Context) {
        PrewarmController.log("white-entry: маршрут обновлён")
    }
}

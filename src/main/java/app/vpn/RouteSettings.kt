package app.vpn

import android.content.Context

/** Route-mode settings of prefs `antiblock`. */
object RouteSettings {
    fun routeMode(ctx: Context): RouteMode =
        RouteMode.Companion.fromPersisted(prefs(ctx).getString("route_mode", "auto") ?: "auto")

    /** The VPS exit was proven down and the local fallback is in force. */
    fun isExitDown(ctx: Context): Boolean = prefs(ctx).getBoolean("exit_down", false)

    fun exitDownWhiteHuntAllowed(ctx: Context): Boolean = prefs(ctx).getBoolean("exit_down_white_hunt", false)

    fun rememberNetworkKey(ctx: Context, key: String) {
        prefs(ctx).edit().putString("last_network_key", key).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
}

package app.vpn

import android.content.Context

/** The server the tunnel runs through, as AuthHelper keeps it: selection, list, links and events. */
object ServerStore {
    val currentServerId: String get() = AuthHelper.selectedServer

    /** (id, display name) of the account's servers. */
    fun servers(): List<Pair<String, String>> = AuthHelper.getServerList().map { Pair(it.first, it.second) }

    fun activeProfile(ctx: Context): String =
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getString("vless_uri_server", "") ?: ""

    /** The exit link of [serverId]. */
    fun exitUri(ctx: Context, serverId: String, profile: String): String = AuthHelper.findVlessLink(ctx, serverId)

    fun reportEvent(event: String) = AuthHelper.reportEvent(event)
}

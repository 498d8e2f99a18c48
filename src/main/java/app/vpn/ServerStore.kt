package app.vpn

import android.content.Context
import android.util.Log

/** The server the tunnel runs through, as the service names and reports it. */
object ServerStore {
    @Volatile @JvmField var currentServerId = ""

    /** (id, display name) of the known servers. */
    fun servers(): List<Pair<String, String>> =
        if (currentServerId.isEmpty()) emptyList() else listOf(Pair(currentServerId, currentServerId))

    fun activeProfile(ctx: Context): String =
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getString("vless_uri_server", "") ?: ""

    /** The exit link of the running route (the server's own link when it is the selected one). */
    fun exitUri(ctx: Context, serverId: String, profile: String): String =
        if (serverId.isEmpty() || serverId == profile) VpnState.lastUri else ""

    fun reportEvent(event: String) {
        Log.i("ServerStore", "event $event server=$currentServerId")
    }
}

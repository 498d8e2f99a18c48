package app.vpn

import java.util.Locale

/** Ids under which the server offers its WARP route. */
object WarpRoute {
    fun isWarpId(id: String): Boolean = id.trim().lowercase(Locale.ROOT) in setOf("warp_remote", "warp-remote", "warpremote")
}

package app.vpn

/** How the app's current connection leaves the device, bypass (white-hop chain) included. */
enum class ConnectionMode { BYPASS, MEDIA_DIRECT, UNAVAILABLE, REMOTE_WARP, VLESS }

/** The mode of the connection now running. */
object ModeState {
    @Volatile var currentMode = ConnectionMode.VLESS
}

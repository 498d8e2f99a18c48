package app.vpn

/** How the current connection leaves the device. */
enum class ConnectionMode { BYPASS, MEDIA_DIRECT, UNAVAILABLE, REMOTE_WARP, VLESS }

/** The mode of the connection now running. */
object ModeState {
    @Volatile var currentMode = ConnectionMode.VLESS
}

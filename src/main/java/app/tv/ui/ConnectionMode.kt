package app.tv.ui

/** How a TV connect goes out: VLESS to the VPS, MediaDirect without it, the server's WARP, or not at all. */
enum class ConnectionMode { MEDIA_DIRECT, UNAVAILABLE, REMOTE_WARP, VLESS }

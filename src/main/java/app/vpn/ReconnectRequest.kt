package app.vpn

/** A reconnect of the route [routeId] asked for under [key]; [delayed] when it was scheduled for later. */
data class ReconnectRequest(val routeId: Int, val key: String, val extra: String?, val delayed: Boolean)

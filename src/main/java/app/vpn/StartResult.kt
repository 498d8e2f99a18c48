package app.vpn

/** Outcome of an engine start: [handle] is the route epoch of the started core. */
data class StartResult(val ok: Boolean = false, val handle: Long = 0L)

package app.vpn

/** The server Auto chose, with the proof it was measured on: network, generations and time. */
data class AutoPick(
    val serverId: String,
    val link: String,
    val rttMs: Long,
    val networkKey: String,
    val transport: String,
    val sessionGeneration: Int,
    val pickGeneration: Long,
    val pickedAt: Long,
    val routeGeneration: Int,
)

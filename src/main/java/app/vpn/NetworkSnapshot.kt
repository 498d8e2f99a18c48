package app.vpn

/** Network, tunnel generations and server choice at one moment; an auto pick is valid only while they hold. */
data class NetworkSnapshot(
    val networkKey: String,
    val transport: String,
    val sessionGeneration: Int,
    val routeGeneration: Int,
    val selectionGeneration: Long,
    val serverId: String,
) {
    /** The tunnel session the snapshot was taken in. */
    val baseEpoch get() = sessionGeneration
}

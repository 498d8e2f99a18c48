package app.vpn

/**
 * A ranked winner for one network key and transport, with its ranking time.
 */
internal data class Hint(
    val winner: NetworkCandidate,
    val networkKey: String,
    val transport: String,
    val rankedAtMs: Long
)

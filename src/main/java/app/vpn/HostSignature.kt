package app.vpn

/**
 * Holds a host's fixed signature and first-seen time, plus a mutable address, last-seen time and
 * hit count.
 */
class HostSignature(
    val host: String,
    val signature: String,
    val firstSeenMs: Long,
    var address: String,
    var lastSeenMs: Long,
) {
    var hits: Int = 1
}

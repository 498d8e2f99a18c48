/*
 * Immutable sample holding a host, a latency in milliseconds and an rstLike flag.
 */
package app.vpn

data class DpiSigMissSample(
    val host: String,
    val latencyMs: Long,
    val rstLike: Boolean,
)

/*
 * Immutable route candidate with a derived timeout in milliseconds.
 */
package app.vpn

data class RouteCandidate(
    val id: String,
    val kind: RouteTarget,
    val host: String,
    val path: String,
    val timeoutSec: Long,
    val helloSplit: Boolean,
    val bulk: Boolean,
    val timeoutMs: Long = 0L,
    val pinEdge: Boolean = true
) {
    val candidateId: String get() = id

    /**
     * A positive timeoutMs takes priority; otherwise seconds are scaled, so timeoutSec 5 gives
     * 5000.
     */
    val effectiveTimeoutMs: Long
        get() = if (timeoutMs > 0L) timeoutMs else timeoutSec * 1000L
}

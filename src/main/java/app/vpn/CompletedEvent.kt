/*
 * Immutable record of a finished scope, carrying its result, a failure flag, a millisecond
 * timestamp and a generation number.
 */
package app.vpn

data class CompletedEvent(
    val scope: String,
    val result: Any?,
    val failed: Boolean,
    val atMs: Long,
    val generation: Long,
) {
    override fun toString(): String =
        "Completed(scope=$scope, result=$result, failed=$failed, atMs=$atMs, generation=$generation)"
}

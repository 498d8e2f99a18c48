/*
 * The outer Hint ties an attempt to its check time and scope. The nested Hint stores a ranked
 * winning network candidate.
 */
package app.vpn

data class Hint(val attempt: Attempt, val checkedAtElapsed: Long, val scope: Scope) {

    internal data class Hint(
        val winner: NetworkCandidate,
        val networkKey: String,
        val transport: String,
        val rankedAtMs: Long
    )
}

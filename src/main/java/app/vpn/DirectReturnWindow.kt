/*
 * Pairs a DirectReturnContext with start time, last proof time and proof count.
 */
package app.vpn

data class DirectReturnWindow(
    val context: DirectReturnContext,
    val sinceElapsedMs: Long,
    val lastProofElapsedMs: Long,
    val proofs: Int,
)

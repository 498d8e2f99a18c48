/*
 * Immutable outcome of a chain test, holding the chosen carrier and its latency, the reachable and
 * tested counts, and the failure kind.
 */
package app.vpn

data class ChainResult constructor(
    val ok: Boolean,
    val carrierUri: String?,
    val carrierLabel: String?,
    val carrierMs: Long = 0L,
    val reachableCount: Int,
    val testedCount: Int,
    val verified: Boolean = false,
    val error: String?,
    val routeEpoch: Int? = null,
    val failureKind: StopReason = StopReason.NONE,
    val restoredRouteEpoch: Int? = null,
)

/*
 * Mutable route score: average connect time, edge RTT, counts and update time.
 */
package app.vpn

data class RouteScore(
    var ewmaConnectMs: Double,
    var edgeRttMs: Long?,
    var successes: Int,
    var consecutiveFailures: Int = 0,
    var updatedAtMs: Long,
)

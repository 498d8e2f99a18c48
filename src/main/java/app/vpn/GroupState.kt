/*
 * Mutable per-group routing state: lane tier, local stats, last switch time and reason.
 */
package app.vpn

data class GroupState(
    var tier: RouteLane,
    var local: LaneStats = LaneStats(),
    var lastSwitchElapsedMs: Long = 0L,
    var reason: String = "cold"
)

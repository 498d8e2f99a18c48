/*
 * An immutable snapshot of routing-policy inputs: local and VPS lane statistics, the current lane,
 * switch and warm-up times, and override flags.
 */
package app.vpn

data class PolicyState(
    val localSupported: Boolean,
    val local: LaneStats,
    val vps: LaneStats,
    val vpsExitDownProven: Boolean,
    val currentTier: RouteLane,
    val lastSwitchElapsedMs: Long,
    val networkWarmUntilElapsedMs: Long,
    val preferLocalOnColdStart: Boolean,
    val preferNovpsLocal: Boolean,
    val blockVpsFailover: Boolean,
    val forceSafeDirect: Boolean
)

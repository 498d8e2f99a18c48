/*
 * Mutable per-network runtime record holding lane stats, exit-down state, and a group state per
 * ChatPlatform.
 */
package app.vpn

import java.util.EnumMap

data class RuntimeState(
    var networkKey: String,
    var warmUntilElapsedMs: Long,
    var vps: LaneStats = LaneStats(),
    var vpsExitDownProven: Boolean = false,
    var vpsReason: String = "",
    var exitDownUntilMs: Long = 0L,
    val groups: EnumMap<ChatPlatform, GroupState> = EnumMap(ChatPlatform::class.java),
)

package app.vpn

/** Health counters of a lane. */
data class LaneStats(
    @JvmField val okStreak: Int = 0,
    @JvmField val failStreak: Int = 0,
    @JvmField val latencyMs: Long? = null,
    @JvmField val provedHealthy: Boolean = false,
)

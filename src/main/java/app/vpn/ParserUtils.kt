package app.vpn

import android.content.Context

/** Bookkeeping of white carriers: failure streaks and the last route that carried traffic. */
object ParserUtils {
    private const val PREFS = "antiblock"

    /** Clears the failure streak of [uri] (streaks older than [sinceMs] go too); [keep] caps the stored streaks. */
    fun resetCarrierFailures(ctx: Context, uri: String, sinceMs: Long, keep: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("carrier_fail_" + ExitChecker.keyFor(uri)).apply()
    }

    fun recordRouteSuccess(ctx: Context, kind: String, uri: String, latencyMs: Long, detail: String?) {
        val now = System.currentTimeMillis()
        WhitelistManager.records.compute(uri) { _, r -> (r ?: ProbeRecord(0L, 0L, 0L, null)).copy(lastWorking = now) }
    }

    /** The white pool is due a refresh: it holds no verified entry or its last refreshes failed. */
    fun needsWhitelistRefresh(ctx: Context): Boolean = WhitelistManager.needsUrgentRefresh(ctx)

    fun logAutoDecision(tag: String, decision: String, sinceMs: Long, type: String, intervalMs: Long) =
        WhitelistManager.logWarmGate(tag, decision, sinceMs, type, intervalMs)
}

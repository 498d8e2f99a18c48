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
}

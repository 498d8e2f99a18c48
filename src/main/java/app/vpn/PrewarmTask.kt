/*
 * Background job whose kind picks the work. Kind 0 prewarms a route for the current network: it
 * resolves the network, reads the stored DC, builds candidates, races routes, probes the winner
 * and records the prewarm. Any other kind builds the app list for a VpnAppPicker and hands the
 * outcome to an AppPickerTask on the UI thread.
 */
package app.vpn

import android.content.Context
import app.tv.ui.AppPickerTask
import app.tv.ui.VpnAppPicker

class PrewarmTask(
    private val subject: Any,
    private val budgetMs: Long,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val ctx = subject as Context
                val network = TelegramNovpsProbe.resolveNetwork(ctx, budgetMs)
                if (network == null) {
                    // Each failure leaves a short tag in lastFailure and stops, since the later
                    // steps need this result.
                    TelegramNovpsProbe.lastFailure = "prewarm-no-network".take(120)
                    return
                }
                // The stored DC defaults to 2 and is clamped to 1..5, so a stored 7 becomes 5 and
                // a stored 0 becomes 1.
                val dc = ctx.getSharedPreferences("tg_novps_latency_v2", Context.MODE_PRIVATE)
                    .getInt("last_dc_v1", 2).coerceIn(1, 5)
                val scopeKey = StickyKey(network.key, dc, false)
                TelegramNovpsProbe.rememberSticky(ctx, scopeKey)
                val candidates = TelegramNovpsProbe.buildCandidates(ctx, network, dc, false, false)
                if (candidates.isEmpty()) {
                    TelegramNovpsProbe.lastFailure = "prewarm-no-candidates".take(120)
                    return
                }
                val race = TelegramNovpsProbe.raceRoutes(network, scopeKey, candidates, budgetMs)
                if (race == null) {
                    TelegramNovpsProbe.lastFailure = "prewarm-path-race-failed".take(120)
                    return
                }
                // The winner is the candidate whose candidateId equals the race's closeReason; if
                // none matches, no probe runs, but the route is still released.
                val initial = candidates.firstOrNull { it.candidateId == race.closeReason }
                if (initial != null) {
                    TelegramNovpsProbe.probeCandidate(network, dc, false, initial, race, false)
                    TelegramNovpsProbe.releaseRoute(race)
                } else {
                    TelegramNovpsProbe.releaseRoute(race)
                }
                TelegramNovpsProbe.recordPrewarm(network, dc, false, budgetMs, initial?.candidateId)
                repeat(2) { TelegramNovpsProbe.recordPrewarm(network, dc, true, budgetMs, null) }
            }
            else -> {
                val picker = subject as VpnAppPicker
                // Exceptions from reading the selection or building entries are caught. fold
                // yields either the (entries, selected) pair or the Throwable, and AppPickerTask
                // receives it as one value.
                val result = runCatching {
                    val selected = RouteManager.selectedPackages(picker.activity)
                        .filter { it != picker.activity.packageName }
                        .toSet()
                    VpnAppPicker.buildAppEntries(picker, selected) to selected
                }
                picker.activity.runOnUiThread(AppPickerTask(budgetMs, picker, result.fold({ it }, { it })))
            }
        }
    }
}

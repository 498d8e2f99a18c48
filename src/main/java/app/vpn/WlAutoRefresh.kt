/*
 * Decides whether an off-VPN whitelist refresh may run, and runs at most one at a time.
 * runAutoRefresh applies its gates in order: service running with a non-empty whitelist, no
 * connection, unvalidated non-Wi-Fi network, cooldown, then busy. It logs each outcome through
 * logDecision. It then stamps the prefetch time and runs either cell-feed refresh or Wi-Fi pool
 * maintenance, followed by reverification. A failure back-dates the stamp so a retry comes sooner.
 * The busy flag is cleared in finally on every path past the claim.
 */
package app.vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.util.concurrent.atomic.AtomicBoolean

object WlAutoRefresh {

  /**
   * Claimed by compareAndSet, so concurrent callers get skip_busy instead of a second job.
   */
  val refreshRunning = AtomicBoolean(false)
  private val mainHandler = Handler(Looper.getMainLooper())

  fun logDecision(context: Context, decision: String, ageMs: Long, requiredMs: Long, transport: String) {
    // A blank transport is resolved from the live network, falling back to "?".
    val netTag = transport.ifBlank { try {
      AntiblockUtils.getNetworkState(context).transport
    } catch (_: Exception) {
      "?"
    } }
    try {
      WhitelistManager.logWarmGate("AUTO", decision, ageMs, netTag, requiredMs)
    } catch (_: Exception) {
      // warm-gate telemetry is best-effort
    }
    BreadcrumbLog.record(
        "wl-auto",
        "decision=$decision transport=$netTag requiredMs=$requiredMs",
    )
  }

  fun runAutoRefresh(context: Context) {
    val applicationContext = context.applicationContext
    // Stays true if the read throws, so a failing whitelist read lets the service and
    // network-quality gates pass.
    var whitelistEmpty = true
    try {
      whitelistEmpty = WhitelistManager.getWhitelist(applicationContext).isEmpty()
    } catch (_: Exception) {
    }
    if (AntiblockVpnService.isRunning && !whitelistEmpty) {
      logDecision(applicationContext, "skip_service_running", -1L, 0L, "")
      return
    }
    val state = try {
      AntiblockUtils.getNetworkState(applicationContext)
    } catch (_: Exception) {
      null
    }
    if (state == null || !state.connected) {
      logDecision(applicationContext, "skip_network", -1L, 0L, state?.transport ?: "none")
      return
    }
    // Unmetered networks count as Wi-Fi-like whatever their transport.
    val wifiLike = state.transport == "wifi" || state.transport == "eth" || state.unmetered
    val validatedCell = state.transport == "cell" && state.validated
    // An empty whitelist bypasses this gate, so refresh is attempted even on an unvalidated
    // cellular network.
    if (!wifiLike && !validatedCell && !whitelistEmpty) {
      logDecision(applicationContext, "skip_jammed_or_unvalidated", -1L, 0L, state.transport)
      return
    }
    var urgent = false
    try {
      urgent = WhitelistManager.needsUrgentRefresh(applicationContext)
    } catch (_: Exception) {
    }
    val prefs = applicationContext.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    // Cooldowns: Wi-Fi-like 15 min, otherwise 10 min, urgent 5 min. Example: Wi-Fi, not urgent,
    // last prefetch 12 min ago gives 720,000 < 900,000, so skip_cooldown. A missing stamp makes
    // the age equal to now, which passes.
    val baseCooldownMs = if (wifiLike) 900_000L else 600_000L
    val targetCount = if (wifiLike) 15 else 10
    val cooldownMs = if (urgent) 300_000L else baseCooldownMs
    val ageMs = now - prefs.getLong("whitelist_prefetch_at", 0L)
    if (ageMs < cooldownMs) {
      logDecision(applicationContext, "skip_cooldown", ageMs, cooldownMs, state.transport)
      return
    }
    if (!refreshRunning.compareAndSet(false, true)) {
      logDecision(applicationContext, "skip_busy", ageMs, cooldownMs, state.transport)
      return
    }
    logDecision(applicationContext, "start_job", ageMs, cooldownMs, state.transport)
    // Stamped before the job, so calls made while it runs hit the cooldown.
    prefs.edit().putLong("whitelist_prefetch_at", now).apply()
    try {
      try {
        if (!wifiLike) {
          // An urgent refresh passes 0 as the target count.
          val result = WhitelistManager.refreshCellFeed(applicationContext, if (urgent) 0 else targetCount, urgent)
          Log.i(
              "WlAutoRefresh",
              "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 cell feed fetched=${result.fetched}" +
                  " pool=${result.pool} changed=${result.changed} reason=job",
          )
        } else {
          var before = 0
          try {
            before = WhitelistManager.getWhitelist(applicationContext).size
          } catch (_: Exception) {
          }
          val (poolSize, tcpCount) =
              WhitelistManager.maintainWifiPool(applicationContext, if (urgent) 0 else targetCount)
          Log.i(
              "WlAutoRefresh",
              "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 wifi maintain n=$poolSize" +
                  " added=${WhitelistManager.lastAddedCount} before=$before tcp=$tcpCount" +
                  " changed=${WhitelistManager.lastChanged} reason=job",
          )
        }
        try {
          // Any Throwable from reverification is swallowed so the verified count is still logged.
          WhitelistManager.reverifyWhitelist(applicationContext)
        } catch (_: Throwable) {
        }
        val verified = try {
          WhitelistManager.getVerifiedWhitelist(applicationContext).size
        } catch (_: Exception) {
          -1
        }
        Log.i(
            "WlAutoRefresh",
            "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 done verified=$verified transport=${state.transport}",
        )
      } catch (e: Exception) {
        Log.w(
            "WlAutoRefresh",
            "APK-WL-AUTOREFRESH-OFFVPN-V1|APK-WL-JOB-RESULT-V1 failed: ${e.javaClass.simpleName} reason=job",
        )
        // Back-date the prefetch time so a retry comes sooner than a full cooldown.
        val retryOffset = baseCooldownMs - 300_000L
        prefs.edit()
            .putLong("whitelist_prefetch_at", now - (if (retryOffset < 0L) 0L else retryOffset))
            .apply()
      }
    } finally {
      refreshRunning.set(false)
    }
  }
}

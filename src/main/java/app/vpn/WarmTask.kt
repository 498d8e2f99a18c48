/*
 * Runnable that refreshes the whitelist pool once. On Wi-Fi it calls warmWorker and reports
 * against the entry count taken before; otherwise it calls refreshPool, which is forced when
 * preferPrimary is set. Mode 0 runs for the VPN service and logs through it. Any other mode
 * reports through PrewarmController.statusCallback and stays silent on failure. Each mode clears
 * its own busy flag in finally.
 */
package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Один воркер авто-refresh пула «белых серверов».
 */
class WarmTask(
    private val wifi: Boolean,
    private val context: Context,
    private val preferPrimary: Boolean,
    private val dcHint: Int,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val service = context as AntiblockVpnService
                try {
                    if (wifi) {
                        // A failure to list entries counts as 0 before the warm.
                        val before = try { WhitelistManager.listEntries(service.applicationContext).size } catch (e: Exception) { 0 }
                        try {
                            // preferPrimary replaces the DC hint with 0; otherwise dcHint is
                            // passed through.
                            val r = WhitelistManager.warmWorker(service.applicationContext, dcHint = if (preferPrimary) 0 else dcHint)
                            service.log("Whitelist pool warm (VPN, APK-WL-POOL-WARM-V1): Wi-Fi maintain n=${r.first} added=${WhitelistManager.addedCount} before=$before TCP=${r.second} contentChanged=${WhitelistManager.contentChanged}")
                        } catch (e: Exception) { service.log("Whitelist pool refresh skipped: ${e.javaClass.simpleName}") }
                    } else {
                        try {
                            val r = WhitelistManager.refreshPool(service.applicationContext, dcHint = if (preferPrimary) 0 else dcHint, force = preferPrimary)
                            service.log("Whitelist pool warm (VPN, APK-WL-POOL-WARM-V1): cell feed n=${r.poolSize} added=${r.addedCount} contentChanged=${r.contentChanged}")
                        } catch (e: Exception) { service.log("Whitelist pool refresh skipped: ${e.javaClass.simpleName}") }
                    }
                } finally {
                    // Reset in finally, so the flag ends false on every exit, including exceptions
                    // not caught above.
                    service.whitelistPrefetching.set(false)
                }
            }
            else -> {
                try {
                    if (wifi) {
                        val before = try { WhitelistManager.listEntries(context).size } catch (e: Exception) { 0 }
                        try {
                            val r = WhitelistManager.warmWorker(context, dcHint = if (preferPrimary) 0 else dcHint)
                            // If the staleness check throws, the connection is treated as not
                            // stale.
                            val stillDead = try { WhitelistManager.isConnectionStale() } catch (e: Exception) { false }
                            val changed = WhitelistManager.contentChanged
                            // Only a stale connection with unchanged content reports a miss. Stale
                            // with changed content still gives "refresh ok", as does the else
                            // branch.
                            val reason = when {
                                stillDead && !changed -> "refresh miss(primary) n=${r.first}"
                                changed -> "refresh ok n=${r.first}"
                                else -> "refresh ok n=${r.first}"
                            }
                            // A failing connectionState read shows as ? in the report.
                            val report = "Auto: APK-WL-POOL-WARM-V1/APK-BYPASS-HARDEN-V1 Wi-Fi white-пул: $reason added=${WhitelistManager.addedCount} before=$before TCP-живых=${r.second} contentChanged=$changed primary=${try { WhitelistManager.connectionState } catch (e: Exception) { "?" }}"
                            PrewarmController.statusCallback(report)
                        } catch (e: Exception) {
                            // best-effort: refresh failed -- ничего не сообщаем
                        }
                    } else {
                        try {
                            // force follows preferPrimary, so a primary-preferring run both uses
                            // hint 0 and forces the refresh.
                            val r = WhitelistManager.refreshPool(context, dcHint = if (preferPrimary) 0 else dcHint, force = preferPrimary)
                            val s = "Auto: APK-WL-POOL-WARM-V1 cell dual-feed refresh: refresh ok n=${r.poolSize} added=${r.addedCount} fetched=${r.fetched} contentChanged=${r.contentChanged}"
                            PrewarmController.statusCallback(s)
                        } catch (e: Exception) {
                            // best-effort: тихо игнорируем
                        }
                    }
                } finally {
                    // Cleared on every exit path, like the service flag in mode 0.
                    PrewarmController.warming.set(false)
                }
            }
        }
    }
}

/*
 * Runs one queued attempt to auto-start the VPN for the action generation `gen`, in blocking steps
 * on the calling thread. Between steps it re-reads the shared `TrustedWifiAutoVpn.actionGen` and
 * bails out as soon as a newer generation has replaced it. State lives in the `TrustedWifiAutoVpn`
 * object, and most aborts also clear `lastActionKey`. Every abort stores a reason in `cancelWhy`.
 * The `finally` block releases `startInProgress` and passes that reason to `cancelAutostart`,
 * which decides whether a retry is scheduled.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log

/**
 * Callable job bound to one generation; `invoke` may block for the settle wait, the internet wait
 * and a 200 ms retry sleep.
 */
internal class StartVpnQuietJob(
    private val gen: Long,
    private val ctx: Context,
    private val startReason: String,
) : () -> Unit {
    override fun invoke() {
        // Stays null on success and on the cell-jam-without-internet path; any other value is
        // handed to `cancelAutostart` in `finally`.
        var cancelWhy: String? = null
        try {
            if (TrustedWifiAutoVpn.actionGen.get() != gen) {
                cancelWhy = "stale-gen=${gen} now=${TrustedWifiAutoVpn.actionGen.get()}"
                return
            }
            if (!TrustedWifiAutoVpn.enabled(ctx)) {
                cancelWhy = "enabled=false".also { TrustedWifiAutoVpn.lastActionKey = "" }
                return
            }
            val cellJam = (startReason == "cell-jam")
            // Cell-jam starts wait less: a 900 ms settle cap and a 400 ms internet wait, against
            // 4000 ms and 2500 ms otherwise.
            val maxWait = if (cellJam) 900L else 4_000L
            // A null result means settled; any string is the cancel reason.
            val settle = TrustedWifiAutoVpn.settleBeforeStart(ctx, gen, maxWait)
            if (settle != null) {
                cancelWhy = settle
                TrustedWifiAutoVpn.lastActionKey = ""
                return
            }
            // Ещё раз после settle
            if (TrustedWifiAutoVpn.actionGen.get() != gen) {
                cancelWhy = "stale-gen after settle".also { TrustedWifiAutoVpn.lastActionKey = "" }
                return
            }
            // [APK-CELL-JAM-AUTOSTART-V1] при cell-jam VPN стартует даже без usable internet,
            // если только пользователь сам не выключил радио.
            val netReady = TrustedWifiAutoVpn.waitUsableInternet(ctx, gen, if (cellJam) 400L else 2_500L)
            // Outcomes without usable internet: cell-jam with radios killed cancels through the
            // "radios-off" hard stop, non-cell-jam cancels with a toast, and cell-jam with radios
            // on only logs and goes on to start.
            if (!netReady && cellJam && NetworkState.userKilledRadios(ctx)) {
                TrustedWifiAutoVpn.lastActionKey = ""
                cancelWhy = "cell-jam отменён — radios-off/airplane"
                return
            }
            if (!netReady && !cellJam) {
                cancelWhy = "нет usable internet после settle".also { TrustedWifiAutoVpn.lastActionKey = "" }
                TrustedWifiAutoVpn.toastQuiet(ctx, "нет сети — VPN не включаю", true)
                return
            }
            if (!netReady && cellJam) {
                TrustedWifiAutoVpn.autostartLog("cell-jam: usable internet нет — стартую VPN всё равно [APK-CELL-JAM-AUTOSTART-V1]")
            }
            if (!TrustedWifiAutoVpn.canAutoStart(ctx, jamOverride = true)) {
                TrustedWifiAutoVpn.lastActionKey = ""
                // The block reason is fetched separately so the same text goes into the cancel
                // reason and the toast.
                val blockReason = TrustedWifiAutoVpn.autoStartBlockReason(ctx)
                cancelWhy = "canAutoStart=false why=$blockReason"
                TrustedWifiAutoVpn.toastQuiet(ctx, blockReason, true)
                return
            }
            // [APK-WIFI-BLIP-NO-AWAY-V1] Финальный гард перед стартом: Wi-Fi вернулся
            // коротким блипом — away-старт не нужен.
            if (TrustedWifiAutoVpn.awayStartVoidedByWifiReturn(ctx, startReason)) {
                cancelWhy = "wifi вернулся (блип) — away:$startReason отменён [APK-WIFI-BLIP-NO-AWAY-V1]"
                    .also { TrustedWifiAutoVpn.lastActionKey = "" }
                return
            }
            // Уже дома или генерация сменилась
            if (TrustedWifiAutoVpn.isTrustedNow(ctx) || TrustedWifiAutoVpn.actionGen.get() != gen) {
                cancelWhy = "home-now / stale-gen".also { TrustedWifiAutoVpn.lastActionKey = "" }
                return
            }
            TrustedWifiAutoVpn.autostartLog("запускаю VPN/охоту start:$startReason gen=$gen")
            Log.i("TrustedWifi", "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1|NOTIF-SINGLE-HOME-V1|APK-CELL-JAM-AUTOSTART-V1|APK-L3-PROBE-STABLE-V1|APK-WIFI-NO-BLIND-START-V1|APK-WIFI-BLIP-NO-AWAY-V1|APK-L3-PROBE-NO-VETO-V1|APK-L3-SELF-HOME-V1 START fast gen=$gen fromTrustedWifi=true (skip sidecar/failover wait)")
            // Local helper so the first try and the retry call the pipeline identically.
            fun attemptStart(): Boolean = TrustedWifiAutoVpn.runConnectPipeline(ctx, gen)
            var ok = attemptStart()
            // Один быстрый повтор, если пайплайн не поднялся, а мы всё ещё не дома
            if (!ok && TrustedWifiAutoVpn.actionGen.get() == gen
                && TrustedWifiAutoVpn.enabled(ctx)
                && !TrustedWifiAutoVpn.isTrustedNow(ctx)
            ) {
                Log.w("TrustedWifi", "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1|NOTIF-SINGLE-HOME-V1|APK-CELL-JAM-AUTOSTART-V1|APK-L3-PROBE-STABLE-V1|APK-WIFI-NO-BLIND-START-V1|APK-WIFI-BLIP-NO-AWAY-V1|APK-L3-PROBE-NO-VETO-V1|APK-L3-SELF-HOME-V1 START retry once gen=$gen")
                TrustedWifiAutoVpn.autostartLog("pipeline fail — быстрый повтор 200мс gen=$gen")
                try {
                    Thread.sleep(200L)
                } catch (_: InterruptedException) {
                    // Returning here still runs `finally`, and the reason is not a hard stop, so
                    // `cancelAutostart` may schedule a retry.
                    cancelWhy = "interrupt на pipeline-retry"
                    return
                }
                // These conditions are re-checked after the sleep; if any fails, `ok` stays false
                // and the failure branch runs.
                if (TrustedWifiAutoVpn.actionGen.get() == gen
                    && !TrustedWifiAutoVpn.isTrustedNow(ctx)
                    && TrustedWifiAutoVpn.canAutoStart(ctx, jamOverride = true)
                ) {
                    ok = attemptStart()
                }
            }
            // The result and finish time are recorded before the generation check, so a stale job
            // still updates them.
            TrustedWifiAutoVpn.startDoneAtMs = System.currentTimeMillis()
            TrustedWifiAutoVpn.lastStartOk = ok
            if (TrustedWifiAutoVpn.actionGen.get() != gen) {
                // This reason lacks "stale-gen", so `cancelAutostart` treats it as retryable
                // rather than as a stale generation.
                cancelWhy = "lost gen after pipeline gen=$gen"
                return
            }
            Log.i("TrustedWifi", "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1|NOTIF-SINGLE-HOME-V1|APK-CELL-JAM-AUTOSTART-V1|APK-L3-PROBE-STABLE-V1|APK-WIFI-NO-BLIND-START-V1|APK-WIFI-BLIP-NO-AWAY-V1|APK-L3-PROBE-NO-VETO-V1|APK-L3-SELF-HOME-V1 START done gen=$gen ok=$ok dt=${TrustedWifiAutoVpn.startDoneAtMs - TrustedWifiAutoVpn.startQueuedAtMs}ms")
            if (ok) {
                // On success the pending reason, retry counter and any scheduled retry are all
                // cleared.
                TrustedWifiAutoVpn.vpnStartedByTrustedWifi = true
                TrustedWifiAutoVpn.pendingStartReason = ""
                TrustedWifiAutoVpn.autostartRetryLeft = 0
                TrustedWifiAutoVpn.cancelAutostartRetry("ok")
                TrustedWifiAutoVpn.autostartLog("VPN старт ok start:$startReason dt=${TrustedWifiAutoVpn.startDoneAtMs - TrustedWifiAutoVpn.startQueuedAtMs}ms")
                TrustedWifiAutoVpn.announce(ctx, "Не дома — VPN вкл")
            } else {
                // Пайплайн не поднял VPN: vpnStartedByTrustedWifi не ставим, предлагаем ручной старт.
                TrustedWifiAutoVpn.lastActionKey = ""
                // Not a hard stop, so a retry can still be scheduled if a start reason is pending.
                cancelWhy = "pipeline ok=false"
                TrustedWifiAutoVpn.toastQuiet(ctx, "Не удалось авто-старт VPN", true)
                TrustedWifiAutoVpn.postTapToConnect(ctx, "Не удалось авто-старт VPN")
            }
        } catch (e: Exception) {
            // Сбой не роняет процесс: уходит в log и tap-to-connect.
            TrustedWifiAutoVpn.lastActionKey = ""
            // A thrown failure is recorded like a failed start, with a timestamp, so
            // `startDoneAtMs` and `lastStartOk` stay consistent.
            TrustedWifiAutoVpn.lastStartOk = false
            TrustedWifiAutoVpn.startDoneAtMs = System.currentTimeMillis()
            cancelWhy = "exception:${e.message ?: e.javaClass.simpleName}"
            // Exceptions matched by `isFgsBlocked` get a network-changed prompt; all other
            // exceptions are logged and get a generic prompt; both paths post tap-to-connect.
            if (TrustedWifiAutoVpn.isFgsBlocked(e)) {
                TrustedWifiAutoVpn.toastQuiet(ctx, "Сеть сменилась — нажмите, чтобы включить VPN", true)
                TrustedWifiAutoVpn.postTapToConnect(ctx, "Сеть сменилась — нажмите, чтобы включить VPN")
            } else {
                Log.w("TrustedWifi", "auto-start failed: ${e.message}")
                TrustedWifiAutoVpn.toastQuiet(ctx, "Нажмите, чтобы включить VPN", true)
                TrustedWifiAutoVpn.postTapToConnect(ctx, "Нажмите, чтобы включить VPN")
            }
        } finally {
            // Only the current generation releases the flag, so a stale job leaves it to the
            // generation that replaced it.
            if (TrustedWifiAutoVpn.actionGen.get() == gen) {
                TrustedWifiAutoVpn.startInProgress.set(false)
            }
            if (cancelWhy != null) cancelAutostart(cancelWhy!!)
        }
    }

    /**
     * Sorts the reason by substring, and the order matters. For example, "home-now / stale-gen"
     * contains "stale-gen", so it hits the first branch and only logs, and existing retries are
     * not cancelled. "cell-jam отменён — radios-off/airplane" is a hard stop that zeroes
     * `autostartRetryLeft`. Any other reason schedules a retry only when the radios are on,
     * neither `AntiblockVpnService` nor `VlessEngine` is running, and `pendingStartReason` is
     * non-empty.
     */
    private fun cancelAutostart(why: String) {
        TrustedWifiAutoVpn.lastAutostartCancelWhy = why
        TrustedWifiAutoVpn.autostartLog("отменён — $why")
        val hardStop = why.contains("radios-off") ||
            why.contains("airplane") ||
            why.contains("home-now") ||
            why.contains("enabled=false") ||
            why.startsWith("stop:")
        when {
            why.contains("stale-gen") ->
                TrustedWifiAutoVpn.autostartLog("stale-gen — без retry этой генерации")
            hardStop -> {
                TrustedWifiAutoVpn.autostartRetryLeft = 0
                TrustedWifiAutoVpn.pendingStartReason = ""
                TrustedWifiAutoVpn.cancelAutostartRetry(why)
            }
            !NetworkState.userKilledRadios(ctx) &&
                !AntiblockVpnService.isRunning() &&
                !VlessEngine.isRunning &&
                TrustedWifiAutoVpn.pendingStartReason.isNotEmpty() ->
                TrustedWifiAutoVpn.scheduleAutostartRetry(ctx, why)
            else ->
                TrustedWifiAutoVpn.autostartLog("retry не планирую — radios off / VPN up / no pending ($why)")
        }
    }
}

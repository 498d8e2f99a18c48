/*
 * Keeps a whitelist pool refreshed in the background while the VPN service is not running. Two
 * triggers lead into one gate: default-network callbacks call kick, which debounces on the main
 * looper and then runs maybeRefresh on a daemon thread, and a persisted periodic job calls
 * runBlocking synchronously. maybeRefresh checks, in this order, the service state, the network
 * snapshot, the transport class, a cooldown stored in shared preferences and a busy flag,
 * recording each decision through gate. It then runs backgroundMaintain on unmetered networks or
 * refreshPoolIfStale on validated cellular. install registers both triggers and acts only on its
 * first call.
 */
package com.zalrotec.freeze.remote

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.vpn.WhitelistManager as WhitelistSubscription
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Авто-рефреш пула whitelist вне антиблок-сессии:
 *   • Wi-Fi/unmetered → [WhitelistSubscription.backgroundMaintain];
 *   • cellular → [WhitelistSubscription.refreshPoolIfStale], только если transport=cell && validated.
 * При запущенном [AntiblockVpnService] рефреш пропускается.
 * Каждое решение гейта пишется через [WhitelistSubscription.recordWarmGate] (категория AUTO).
 */
object WhitelistAutoRefresh {
    /**
     * Prefixes every log line written here, so these entries can be found in logcat.
     */
    const val BUILD_MARKER = "APK-WL-AUTOREFRESH-OFFVPN-V1"

    private const val TAG = "WlAutoRefresh"
    /**
     * Kicks that arrive less than 6 s apart collapse into a single refresh.
     */
    private const val NET_SETTLE_MS = 6_000L
    private const val JOB_ID = 36936
    /**
     * 15 × 60,000 = 900,000 ms, which equals the platform's minimum period for periodic jobs.
     */
    private const val JOB_PERIOD_MS = 15 * 60_000L
    /** Не даёт двум рефрешам идти параллельно. */
    private val running = AtomicBoolean(false)
    /** Время последнего запуска рефреша (для кулдауна). */
    private const val PREFS = "antiblock"
    /**
     * Holds the wall-clock millisecond time of the last refresh start. When the key is missing it
     * reads as 0, so the computed age is huge and the first run passes the cooldown.
     */
    private const val KEY_LAST_AT = "whitelist_prefetch_at"

    @Volatile private var appCtx: Context? = null
    private val installed = AtomicBoolean(false)

    /** Дебаунс: берём только последний kick, после NET_SETTLE_MS тишины. */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tags this object's posted runnables, so removeCallbacksAndMessages clears only those and
     * leaves other work on the main looper alone.
     */
    private val TOKEN = Any()

    fun install(app: Application) {
        // The compare-and-set makes later calls return early, so no second callback or job is
        // registered.
        if (!installed.compareAndSet(false, true)) return
        appCtx = app
        registerNetworkCallback(app)
        scheduleJob(app)
    }

    private fun registerNetworkCallback(ctx: Context) {
        // If the service is unavailable, the method returns without registering, and only the job
        // trigger remains.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = kick(ctx, "net-available")
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Capability changes can fire repeatedly on one network, and kick's debounce
                    // folds them into one run.
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        kick(ctx, "net-validated")
                    }
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "$BUILD_MARKER network callback failed: ${e.javaClass.simpleName}")
        }
    }

    /** JobScheduler-страховка: периодический запуск раз в 15 мин. */
    private fun scheduleJob(ctx: Context) {
        try {
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            // An existing pending job is left alone, so reinstalling does not reset its period.
            if (js.allPendingJobs.any { it.id == JOB_ID }) return // уже запланирован
            val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, WhitelistRefreshJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(JOB_PERIOD_MS)
                .setPersisted(true) // переживает ребут
                .build()
            js.schedule(job)
            Log.i(TAG, "$BUILD_MARKER job scheduled period=15m")
        } catch (e: Exception) {
            Log.w(TAG, "$BUILD_MARKER job schedule failed: ${e.javaClass.simpleName}")
        }
    }

    /** Дебаунс: новый вызов до конца settle-окна отменяет предыдущий. */
    fun kick(ctx: Context, reason: String) {
        // The application context keeps the delayed closure from holding on to an Activity or
        // Service.
        val app = ctx.applicationContext
        handler.removeCallbacksAndMessages(TOKEN)
        // Example: kicks at t=0 s and t=4 s leave one run, at about t=10 s.
        handler.postAtTime({ runOnce(app, reason) }, TOKEN, SystemClock.uptimeMillis() + NET_SETTLE_MS)
    }

    /** Синхронный one-shot для JobService. true — рефреш отработал без ошибки. */
    fun runBlocking(ctx: Context, reason: String): Boolean = maybeRefresh(ctx.applicationContext, reason)

    /** Фоновый рефреш, не висит на главном потоке. */
    private fun runOnce(ctx: Context, reason: String) {
        // Network work runs on a daemon thread, so it never blocks the main looper.
        Thread({ maybeRefresh(ctx, reason) }, "wl-autorefresh").apply { isDaemon = true }.start()
    }

    /**
     * Проходит гейты (сервис, сеть, кулдаун, занятость) и запускает рефреш пула.
     * true — рефреш выполнен; false — пропуск или ошибка.
     */
    private fun maybeRefresh(ctx: Context, reason: String): Boolean {
        if (AntiblockVpnService.isRunning()) {
            gate(ctx, "skip_service_running", ageMs = -1, remainingMs = 0)
            return false
        }
        // A snapshot that throws is treated the same as no network at all.
        val net = try { NetworkState.snapshot(ctx) } catch (_: Exception) { null }
        if (net == null || !net.hasInternetCapability) {
            gate(ctx, "skip_network", ageMs = -1, remainingMs = 0, transport = net?.transport ?: "none")
            return false
        }
        // Example: with transport "cell" and altWifiConnected true, this counts as unmetered and
        // takes the backgroundMaintain path.
        val unmetered = net.transport == "wifi" || net.transport == "eth" || net.altWifiConnected
        val validatedCell = net.transport == "cell" && net.validated
        // Интернет-capability есть, но это ни unmetered, ни проверенная сотовая сеть — пропуск.
        if (!unmetered && !validatedCell) {
            gate(ctx, "skip_jammed_or_unvalidated", ageMs = -1, remainingMs = 0, transport = net.transport)
            return false
        }
        // If the forced check fails, it counts as not forced, and the normal interval applies.
        val forced = try { WhitelistSubscription.shouldForceHealthyRefresh(ctx) } catch (_: Exception) { false }
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val maxAgeMs = WhitelistSubscription.healthyRefreshIntervalMs(unmetered)
        val maxAgeMin = WhitelistSubscription.healthyRefreshIntervalMin(unmetered)
        // forced — кулдаун 5 мин вместо штатного интервала.
        val requiredMs = if (forced) 5 * 60_000L else maxAgeMs
        // If the stored time is later than now because the clock moved back, ageMs is negative and
        // runs are skipped until the clock catches up.
        val ageMs = now - sp.getLong(KEY_LAST_AT, 0L)
        if (ageMs < requiredMs) {
            gate(ctx, "skip_cooldown", ageMs = ageMs, remainingMs = requiredMs, transport = net.transport)
            return false
        }
        // Two callers that both pass the cooldown race here, and the loser records skip_busy.
        if (!running.compareAndSet(false, true)) {
            gate(ctx, "skip_busy", ageMs = ageMs, remainingMs = requiredMs, transport = net.transport)
            return false
        }
        // The decision carries the trigger, for example "start_net-validated".
        gate(ctx, "start_${reason}", ageMs = ageMs, remainingMs = requiredMs, transport = net.transport)
        // Время пуска пишется до рефреша: кулдаун действует и при провале.
        sp.edit().putLong(KEY_LAST_AT, now).apply()
        // После провала отметка сдвигается назад, и следующий запуск разрешён примерно через 5 мин.
        val shortPenalty = (maxAgeMs - 5 * 60_000L).coerceAtLeast(0L)
        try {
            if (unmetered) {
                // Wi-Fi/unmetered: фоновый maintain пула.
                val before = try { WhitelistSubscription.cached(ctx).size } catch (_: Exception) { 0 }
                // When forced, freshness 0 is passed instead of the normal minute interval.
                val (poolSize, reachable) = WhitelistSubscription.backgroundMaintain(
                    ctx,
                    if (forced) 0 else maxAgeMin,
                    900,
                    true,
                )
                Log.i(
                    TAG,
                    "$BUILD_MARKER wifi maintain n=$poolSize added=${WhitelistSubscription.lastMergeAddedCount} " +
                        "before=$before tcp=$reachable changed=${WhitelistSubscription.lastContentChanged} reason=$reason",
                )
            } else {
                // validated cell: лёгкий refreshPoolIfStale.
                val report = WhitelistSubscription.refreshPoolIfStale(
                    ctx,
                    freshnessMinutes = if (forced) 0 else maxAgeMin,
                    umbrellaSilent = unmetered,
                    cellular = true,
                    forcePull = forced,
                    session = true,
                )
                Log.i(
                    TAG,
                    "$BUILD_MARKER cell feed fetched=${report.fetched} pool=${report.poolSize} " +
                        "changed=${report.contentChanged} reason=$reason",
                )
            }
            // A failure in the carrier CIDR refresh is swallowed, so it cannot turn a successful
            // pool refresh into a failure.
            runCatching { WhitelistSubscription.refreshCarrierCidr(ctx) }
            // A value of -1 in the log means the verified list could not be read.
            val verified = try { WhitelistSubscription.verifiedUris(ctx).size } catch (_: Exception) { -1 }
            Log.i(TAG, "$BUILD_MARKER done verified=$verified transport=${net.transport}")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "$BUILD_MARKER failed: ${e.javaClass.simpleName} reason=$reason")
            // Example: with maxAgeMs = 60 min, shortPenalty is 55 min, so the age reaches 60 min
            // five minutes from now. When maxAgeMs is 5 min or less, the penalty is 0.
            sp.edit().putLong(KEY_LAST_AT, now - shortPenalty).apply()
            return false
        } finally {
            // The flag is cleared on both success and failure, so later calls do not stay stuck at
            // skip_busy.
            running.set(false)
        }
    }

    /** Пишет решение гейта в recordWarmGate (категория AUTO); пустой transport берётся из снимка сети. */
    private fun gate(ctx: Context, decision: String, ageMs: Long, remainingMs: Long, transport: String = "") {
        // Early skips pass no transport, so it is looked up again here. If that lookup throws, "?"
        // is logged.
        val t = transport.ifBlank { try { NetworkState.snapshot(ctx).transport } catch (_: Exception) { "?" } }
        try {
            // A failure while recording is swallowed, so logging a decision cannot change the
            // refresh result.
            WhitelistSubscription.recordWarmGate("AUTO", decision, ageMs, remainingMs, t)
        } catch (_: Exception) {
        }
    }
}

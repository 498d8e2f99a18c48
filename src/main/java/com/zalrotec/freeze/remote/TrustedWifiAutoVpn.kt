/*
 * Turns the VPN off on the home Wi-Fi and on elsewhere, driven by network events. onExternalEvent
 * registers a connectivity receiver and a radio-settings observer at most once, then posts
 * evaluateNow to the main thread. evaluateNow sorts the current physical network into home or away
 * and calls onHome or onAway; lastActionKey stops the same network from acting twice. onAway
 * queues a start job on a single worker thread. settleBeforeStart, waitUsableInternet, blockReason
 * and runConnectPipeline serve that start path, and the ones given a generation return early once
 * it is stale. The fields are shared between the main thread and the worker, so they are volatile
 * or atomic.
 */
package com.zalrotec.freeze.remote

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import app.vpn.AntiblockState
import app.vpn.AuthHelper
import app.vpn.HomePair
import app.vpn.StopVerifyTask
import app.vpn.VpnState
import com.zalrotec.vpn369tv.R
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Trusted Wi-Fi auto-VPN (the helpers in app.vpn call it TrustedWifi). With the setting on
 * (prefs `antiblock`:`trusted_wifi_auto`), the first Wi-Fi it sees becomes home: its SSID/BSSID/
 * gateway pair and its L3 fingerprint ([WifiL3Fingerprint]) are remembered, further access points
 * of the same home are learned. At home the VPN is stopped once per arrival (a manual start there
 * is kept); away from it (another Wi-Fi, cell, ethernet) a [StartVpnQuietJob] of a new generation
 * settles, waits for internet and starts the service with `fromTrustedWifi`. Every event bumps
 * [actionGen], so an older job drops its start.
 */
object TrustedWifiAutoVpn {
    private const val TAG = "TrustedWifi"
    private const val PREFS = "antiblock"
    private const val KEY_ENABLED = "trusted_wifi_auto"
    private const val KEY_PAIRS = "trustedWifiPairs"
    private const val CHANNEL = "antiblock_vpn"
    private const val NOTIFICATION_ID = 9911
    private const val UNKNOWN_SSID = "<unknown ssid>"
    /**
     * A BSSID equal to this placeholder is stored as empty, like the unknown SSID, so matching
     * falls back to the SSID and gateway.
     */
    private const val HIDDEN_BSSID = "02:00:00:00:00:00"
    /**
     * Delay before the StopVerifyTask of a home stop runs.
     */
    private const val STOP_VERIFY_MS = 1500L
    private const val RETRY_DELAY_MS = 20_000L
    /**
     * A fresh away decision allows this many retries, each RETRY_DELAY_MS after the last.
     */
    private const val AUTOSTART_RETRIES = 2

    /**
     * Bumped on each home or away action and by dropPendingStart when a start was pending; a start
     * job holds the value it was queued with.
     */
    @JvmField val actionGen = AtomicLong(0L)
    /**
     * Set by onAway, cleared by onHome and dropPendingStart; dropPendingStart bumps the generation
     * only while this was set.
     */
    @JvmField val startInProgress = AtomicBoolean(false)
    /** The StopVerifyTask of the last home stop, until it ran. */
    @Volatile @JvmField var pendingStop: Runnable? = null
    /**
     * The home or away key of the last action; an equal key returns at once. dropPendingStart and
     * the retry task clear it so the same network can act again.
     */
    @Volatile var lastActionKey = ""
    @Volatile var startQueuedAtMs = 0L
    @Volatile var startDoneAtMs = 0L
    @Volatile var lastStartOk = false
    @Volatile var vpnStartedByTrustedWifi = false
    @Volatile var pendingStartReason = ""
    @Volatile var autostartRetryLeft = 0
    @Volatile var lastAutostartCancelWhy = ""
    val mainHandler: Handler by lazy(MainHandlerLambda)

    /**
     * One daemon thread, so start jobs run one at a time in queue order, off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "trusted-wifi").apply { isDaemon = true } }
    private val watching = AtomicBoolean(false)
    /**
     * At most one retry is pending; scheduling a new one removes the old.
     */
    @Volatile private var retryTask: Runnable? = null

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)

    /** A broadcast, a radio setting or a retry: start watching the network and decide again. */
    fun onExternalEvent(ctx: Context, why: String) {
        val app = ctx.applicationContext
        if (!enabled(app)) return
        // Registration happens only on the first enabled event, never twice.
        if (watching.compareAndSet(false, true)) {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            // From API 33 the runtime receiver is registered with RECEIVER_NOT_EXPORTED.
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(TrustedWifiAutoVpnReceiver(), filter, Context.RECEIVER_NOT_EXPORTED)
            else app.registerReceiver(TrustedWifiAutoVpnReceiver(), filter)
            val observer = RadioSettingsObserver(app, mainHandler)
            for (key in listOf(Settings.Global.AIRPLANE_MODE_ON, Settings.Global.WIFI_ON)) {
                app.contentResolver.registerContentObserver(Settings.Global.getUriFor(key), false, observer)
            }
        }
        // Every decision runs on the main thread, whichever thread raised the event.
        mainHandler.post { evaluateNow(app, why) }
    }

    /** Decides home or away for the network now (main thread). */
    fun evaluateNow(ctx: Context, why: String) {
        val app = ctx.applicationContext
        if (!enabled(app) || NetworkState.userKilledRadios(app)) {
            // The pending start is dropped with "radios-off" when the setting is on but airplane
            // mode is, otherwise with "enabled=false".
            dropPendingStart(if (enabled(app)) "radios-off" else "enabled=false")
            return
        }
        val snap = NetworkState.snapshot(app)
        // With no physical network nothing is decided and lastActionKey stays, so a pending start
        // is kept.
        if (snap.transport == "none") return
        // The key is the transport plus the network's string form, e.g. "cell:100", so a new
        // network of the same transport counts as a new place.
        val key = "${snap.transport}:${snap.network}"
        if (snap.transport != "wifi") {
            // Cellular without validation gets the reason "cell-jam"; other transports use their
            // name, e.g. "eth".
            onAway(app, if (snap.transport == "cell" && !snap.validated) "cell-jam" else snap.transport, key, why)
            return
        }
        val fp = WifiL3Fingerprint.capture(app)
        val here = currentPair(app, fp.gw)
        var pairs = homePairs(app)
        // First use: with no saved pairs and no saved fingerprint, the current Wi-Fi is bound as
        // home with userBound true.
        if (pairs.isEmpty() && WifiL3Fingerprint.saved(app).isEmpty()) {
            pairs = listOf(here.copy(userBound = true))
            saveHomePairs(app, pairs)
            autostartLog("дом привязан: ${here.ssid} ${here.bssid} gw=${here.gateway} ($why)")
        }
        val byPair = pairs.any { matches(it, here) }
        val m = WifiL3Fingerprint.match(app, fp)
        Log.i(TAG, WifiL3Fingerprint.diagLine(app, fp, m) + " pair=$byPair why=$why")
        // While the fingerprint match waits on the gateway probe and no pair matched, nothing
        // starts or stops; the probe's callback calls evaluateNow again.
        if (!byPair && m.pending) {
            // No blind start: the gateway's probe decides, then this runs again.
            WifiL3Fingerprint.probeAsync(app, fp, EvaluateNowLambda(app))
            return
        }
        if (!byPair && !m.isHome()) {
            // The BSSID is added to the away key, so another access point on the same network acts
            // again.
            onAway(app, "wifi", "$key:${here.bssid}", why)
            return
        }
        // SSID, BSSID and the device's own L3 address make up the key, so moving to another access
        // point of the home or getting a new address counts as a new arrival and stops the VPN
        // again.
        val homeKey = "home:${here.ssid}:${here.bssid}:${fp.self}"
        if (homeKey == lastActionKey) return
        // Remembered on arrival: a new access point of this home, and its L3 fingerprint.
        if (here.bssid.isNotEmpty() && pairs.none { it.bssid == here.bssid }) saveHomePairs(app, pairs + here)
        // A home found only by its pair enrolls its fingerprint; the completion callback does
        // nothing.
        if (!m.isHome()) WifiL3Fingerprint.enrollAsync(app) { }
        onHome(app, homeKey)
    }

    /**
     * Does the same home test as evaluateNow without learning anything or acting, and is false off
     * Wi-Fi or with the setting off.
     */
    fun isTrustedNow(ctx: Context): Boolean {
        val app = ctx.applicationContext
        if (!enabled(app) || NetworkState.snapshot(app).transport != "wifi") return false
        val fp = WifiL3Fingerprint.capture(app)
        val here = currentPair(app, fp.gw)
        return homePairs(app).any { matches(it, here) } || WifiL3Fingerprint.match(app, fp).isHome()
    }

    private fun onHome(app: Context, key: String) {
        if (key == lastActionKey) return
        lastActionKey = key
        // The new generation makes any start job that is still queued or running stale.
        val gen = actionGen.incrementAndGet()
        startInProgress.set(false)
        pendingStartReason = ""
        autostartRetryLeft = 0
        cancelAutostartRetry("home")
        vpnStartedByTrustedWifi = false
        // The key is already stored, so a VPN started by hand later on this network is not stopped
        // again.
        if (!AntiblockVpnService.isRunning() && !VpnState.running) {
            autostartLog("дома — VPN уже выключен")
            return
        }
        autostartLog("дома — выключаю VPN gen=$gen")
        val service = AntiblockVpnService.instance
        if (service != null) {
            // wantsRunning is cleared first so the service treats the stop as wanted and does not
            // retry its tunnel.
            service.wantsRunning = false
            service.stopTunnel(true)
            service.stopSelf()
        } else {
            // Without a live service instance the shared VPN state is stopped directly.
            VpnState.stopAll()
        }
        // The check gets the route epoch and generation at stop time, and pendingStop keeps it
        // until it runs.
        val verify = StopVerifyTask(VpnState.routeEpoch.get(), gen, app, "Дома — VPN выкл", key)
        pendingStop = verify
        mainHandler.postDelayed(verify, STOP_VERIFY_MS)
    }

    private fun onAway(app: Context, reason: String, key: String, why: String) {
        val actionKey = "away:$key"
        if (actionKey == lastActionKey) return
        // The key is stored before the running check, so a VPN already on here does not cause a
        // start on the next event for the same network.
        lastActionKey = actionKey
        if (AntiblockVpnService.isRunning()) return
        val gen = actionGen.incrementAndGet()
        startInProgress.set(true)
        startQueuedAtMs = System.currentTimeMillis()
        pendingStartReason = reason
        // A retry keeps the count it has left; only a fresh decision resets it to
        // AUTOSTART_RETRIES.
        if (why != "retry") autostartRetryLeft = AUTOSTART_RETRIES
        autostartLog("не дома ($reason) — авто-старт gen=$gen")
        worker.execute { StartVpnQuietJob(gen, app, reason).invoke() }
    }

    private fun dropPendingStart(why: String) {
        // The generation is bumped only when a start was pending, and the cleared key lets the
        // next evaluation act on the same network.
        if (startInProgress.getAndSet(false)) actionGen.incrementAndGet()
        lastActionKey = ""
        autostartRetryLeft = 0
        pendingStartReason = ""
        cancelAutostartRetry(why)
    }

    /** Waits until the network stays the same for a quarter of maxWait; null means go on. */
    fun settleBeforeStart(ctx: Context, gen: Long, maxWait: Long): String? {
        val stale = StaleGenCheck1(gen)
        // E.g. maxWait 8000 gives a quiet span of 2000 ms: the network is polled every 100 ms,
        // each change restarts the span, and two seconds without change ends the wait early.
        val quietMs = maxWait / 4
        val deadline = System.currentTimeMillis() + maxWait
        var last = NetworkState.snapshot(ctx).network
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            if (stale()) return "stale-gen во время settle"
            val now = NetworkState.snapshot(ctx).network
            if (now != last) { last = now; since = System.currentTimeMillis() }
            if (System.currentTimeMillis() - since >= quietMs) break
            Thread.sleep(100L)
        }
        // Reaching the deadline without a quiet span still goes on; the result is only a reason to
        // abort, or null.
        return if (isTrustedNow(ctx)) "home-now после settle" else null
    }

    fun waitUsableInternet(ctx: Context, gen: Long, timeoutMs: Long): Boolean {
        val stale = StaleGenCheck2(gen)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!stale()) {
            val snap = NetworkState.snapshot(ctx)
            // Both the internet capability and validation are needed; a stale generation or the
            // timeout returns false.
            if (snap.hasInternetCapability && snap.validated) return true
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(100L)
        }
        return false
    }

    fun canAutoStart(ctx: Context, jamOverride: Boolean): Boolean = blockReason(ctx, jamOverride).isEmpty()

    fun autoStartBlockReason(ctx: Context): String = blockReason(ctx, true)

    /**
     * The first matching reason wins, in this order, and an empty string means a start is allowed.
     * jamOverride skips only the validation test, and autoStartBlockReason always passes it. A
     * non-null VpnService.prepare means VPN consent has not been given.
     */
    private fun blockReason(ctx: Context, jamOverride: Boolean): String = when {
        !enabled(ctx) -> "авто-VPN выключен"
        AntiblockVpnService.isRunning() -> "VPN уже включён"
        AntiblockState.isUserStopped(ctx) -> "VPN выключен вручную — авто-старт пропущен"
        AuthHelper.needsPayment -> "подписка истекла — VPN не включаю"
        VpnService.prepare(ctx) != null -> "нет разрешения на VPN — нажмите, чтобы включить"
        !jamOverride && !NetworkState.snapshot(ctx).validated -> "нет интернета"
        else -> ""
    }

    /** A start for losing Wi-Fi is void once a Wi-Fi network is back. */
    fun awayStartVoidedByWifiReturn(ctx: Context, startReason: String): Boolean {
        // A start made on a foreign Wi-Fi ("wifi") is never voided; one made for cell, "cell-jam"
        // or ethernet is voided once the chosen network is Wi-Fi or a Wi-Fi is up beside it.
        if (startReason == "wifi") return false
        val snap = NetworkState.snapshot(ctx)
        return snap.transport == "wifi" || snap.altWifiConnected
    }

    /** Brings the last route back and starts the service as a trusted Wi-Fi start. */
    fun runConnectPipeline(ctx: Context, gen: Long): Boolean {
        val app = ctx.applicationContext
        if (StaleGenCheck3(gen)()) return false
        if (!VpnState.restoreRoute(app)) {
            autostartLog("нет маршрута для авто-старта gen=$gen")
            return false
        }
        // The generation is checked again after the route is restored, so a home decision taken
        // meanwhile stops this start.
        if (StaleGenCheck4(gen)()) return false
        AntiblockVpnService.homeTitle = "Не дома"
        val start = Intent(app, AntiblockVpnService::class.java)
            .setAction("com.zalrotec.freeze.antiblock.START")
            .putExtra("fromTrustedWifi", true)
        // This call can throw when a foreground start is refused; isFgsBlocked recognises that
        // case by exception type from API 31 or by its message.
        app.startForegroundService(start)
        return true
    }

    fun isFgsBlocked(e: Exception): Boolean =
        (Build.VERSION.SDK_INT >= 31 && e is ForegroundServiceStartNotAllowedException) ||
            (e is IllegalStateException && e.message?.contains("not allowed to start", ignoreCase = true) == true)

    fun scheduleAutostartRetry(ctx: Context, why: String) {
        // E.g. with 2 left: the first call schedules with 1 left, the second with 0, and the third
        // only logs that retries are used up.
        if (autostartRetryLeft <= 0) {
            autostartLog("retry исчерпаны ($why)")
            return
        }
        autostartRetryLeft--
        val app = ctx.applicationContext
        cancelAutostartRetry("reschedule")
        val task = Runnable {
            retryTask = null
            // The key is cleared so evaluateNow acts again on the same network, and "retry" keeps
            // onAway from resetting the count.
            lastActionKey = ""
            evaluateNow(app, "retry")
        }
        retryTask = task
        mainHandler.postDelayed(task, RETRY_DELAY_MS)
        autostartLog("retry через ${RETRY_DELAY_MS}мс, осталось $autostartRetryLeft ($why)")
    }

    fun cancelAutostartRetry(why: String) {
        // Does nothing and logs nothing when no retry is pending.
        val task = retryTask ?: return
        retryTask = null
        mainHandler.removeCallbacks(task)
        autostartLog("retry снят ($why)")
    }

    fun autostartLog(message: String) {
        Log.i(TAG, "autostart: $message")
    }

    fun toastQuiet(ctx: Context, text: String, long: Boolean) {
        val app = ctx.applicationContext
        autostartLog("toast: $text")
        // The toast is posted to the main thread, since this may be called from the worker.
        mainHandler.post { Toast.makeText(app, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
    }

    /** The one trusted Wi-Fi notice (home and away share it). */
    @JvmStatic
    fun announce(ctx: Context, text: String) = notify(ctx, text, null)

    fun postTapToConnect(ctx: Context, text: String) {
        val app = ctx.applicationContext
        val connect = Intent(app, WidgetVpnConnectActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notify(app, text, PendingIntent.getActivity(app, 0, connect, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /**
     * Every notice uses the same id, so it replaces the previous one; the low-importance channel
     * is created on first use, and only postTapToConnect adds a tap action.
     */
    private fun notify(ctx: Context, text: String, tap: PendingIntent?) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
        val builder = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(text)
            .setAutoCancel(true)
        if (tap != null) builder.setContentIntent(tap)
        nm.notify(NOTIFICATION_ID, builder.build())
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    private fun currentPair(ctx: Context, gateway: String): HomePair {
        val info = (ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
        // The SSID's surrounding quotes are removed, and the unknown-SSID placeholder becomes
        // empty.
        val ssid = info?.ssid?.removeSurrounding("\"")?.takeUnless { it == UNKNOWN_SSID } ?: ""
        val bssid = info?.bssid?.lowercase()?.takeUnless { it == HIDDEN_BSSID } ?: ""
        // networkId is -1 when no connection info exists, and a pair built here is never
        // userBound.
        return HomePair(ssid, bssid, gateway, info?.networkId ?: -1, false)
    }

    /** The same access point, or the home's name on the same gateway. */
    private fun matches(home: HomePair, here: HomePair): Boolean =
        (home.bssid.isNotEmpty() && home.bssid == here.bssid) ||
            (home.ssid.isNotEmpty() && home.ssid == here.ssid &&
                (home.gateway.isEmpty() || here.gateway.isEmpty() || home.gateway == here.gateway))

    private fun homePairs(ctx: Context): List<HomePair> =
        (prefs(ctx).getString(KEY_PAIRS, "") ?: "").split('\n').mapNotNull { line ->
            val f = line.split('\t')
            // Each line needs five tab-separated fields: SSID, BSSID, gateway, network id and a
            // "1" for userBound. Shorter lines, such as the single empty line of an unset pref,
            // are skipped.
            if (f.size < 5) null else HomePair(f[0], f[1], f[2], f[3].toIntOrNull() ?: -1, f[4] == "1")
        }

    private fun saveHomePairs(ctx: Context, pairs: List<HomePair>) {
        // The per-pair text from FormatHomePairsLambda must keep the five tab-separated fields
        // that homePairs reads back.
        prefs(ctx).edit().putString(KEY_PAIRS, pairs.joinToString("\n", transform = FormatHomePairsLambda)).apply()
    }
}

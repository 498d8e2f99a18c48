package app.vpn

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.NetworkState
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Prewarm of white routes: keeps the white-entry pool warm, probes candidate entries ahead of need
 * and runs the probation that saves a proven entry as last good.
 */
object PrewarmController {

    private const val TAG = "Prewarm"
    private const val PREFS = "antiblock"

    /** Claimed by whoever starts a pool prefetch; the worker clears it when done. */
    val whitelistPrefetchBusy = AtomicBoolean(false)
    val warming get() = whitelistPrefetchBusy

    /** Bumped by every new prewarm and by [cancelPrewarm]; a run whose session is older stops. */
    val prewarmSession = AtomicLong()
    private val activeOwner = AtomicReference<WarmProofOwner?>(null)

    val probationToken = AtomicInteger()
    val pendingProbation = AtomicReference<PendingCarrierProbation?>(null)

    /** Entries seeded as proven, by route kind. */
    val seedHosts = ConcurrentHashMap<ChainMode, MutableSet<String>>()
    @Volatile var target: LaneState? = null
    @Volatile var lastStatus = ""
    /** Progress of the latest hunt's white-route proof. */
    @Volatile var progress: BackgroundRecoveryProgress? = null
    @Volatile var appContext: Context? = null

    /** True while the network of [transportType] (a NetworkCapabilities.TRANSPORT_*) is the one in use. */
    fun isPrewarmAllowed(transportType: Int): Boolean {
        val ctx = appContext ?: return false
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        return NetworkState.snapshot(ctx).network?.let { cm.getNetworkCapabilities(it) }?.hasTransport(transportType) == true
    }

    /** Name of the interface the network of [state] runs on, "" when there is none. */
    fun currentInterface(state: NetworkState.Snapshot): String {
        val ctx = appContext ?: return ""
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        return state.network?.let { cm.getLinkProperties(it) }?.interfaceName.orEmpty()
    }

    fun log(message: String) {
        lastStatus = message
        Log.i(TAG, message)
    }

    fun statusListener(message: String) = log(message)

    fun statusCallback(message: String) = log(message)

    fun formatDuration(ms: Long): String = if (ms >= 60_000L) "${ms / 60_000L} мин" else "${ms / 1000L} с"

    fun markTarget(lane: LaneState) {
        lane.lastTouchMs = SystemClock.elapsedRealtime()
        target = lane
    }

    fun addSeedHost(kind: ChainMode, uri: String) {
        seedHosts.getOrPut(kind) { ConcurrentHashMap.newKeySet() }.add(uri)
    }

    /** Opens a new prewarm session for [owner] and returns its id. */
    fun beginPrewarm(owner: WarmProofOwner): Long {
        activeOwner.set(owner)
        return prewarmSession.incrementAndGet()
    }

    /** Stops the running prewarm and the probation it started. */
    fun cancelPrewarm() {
        prewarmSession.incrementAndGet()
        activeOwner.set(null)
        pendingProbation.set(null)
    }

    fun isSilentPrewarmCancelled(sessionId: Long, owner: WarmProofOwner, ctx: Context): Boolean =
        sessionId != prewarmSession.get() || owner != activeOwner.get() || Thread.currentThread().isInterrupted

    fun isReserveWarmCancelled(sessionId: Long, owner: WarmProofOwner, ctx: Context): Boolean =
        isSilentPrewarmCancelled(sessionId, owner, ctx)

    /** Set while a prewarm worker ([StartTask]) is pending; it clears the flag and its [startWorker] slot when done. */
    val startPending = AtomicBoolean(false)
    val startWorker = AtomicReference<Thread?>(null)
    val prewarming: Boolean get() = startPending.get()

    // The Auto-mode monitor (VpnMonitorTask): its run flag and generation, poll and backoff, the
    // last ticks and the whitelist prefetch stamp.
    @Volatile var monitorRunning = false
    val monitorGeneration = AtomicInteger()
    @Volatile var routeMode = RouteDecision.DIRECT
    @Volatile var pollIntervalMs = 3200L
    @Volatile var fastPollMs = 450L
    @Volatile var fastPollUntil = 0L
    @Volatile var graceUntil = 0L
    @Volatile var failCount = 0
    @Volatile var failingSince = 0L
    @Volatile var backoffStep = 0
    @Volatile var backoffHits = 0
    @Volatile var backoffResetUntil = 0L
    /** Poll waits of the backoff steps on the 3.2 s direct base. */
    val backoffSteps = longArrayOf(3200L, 6400L, 12800L, 20000L)
    @Volatile var switchInProgress = false
    @Volatile var reselecting = false
    @Volatile var hunting = false
    @Volatile var lastWhitelistPrefetchAt = 0L
    @Volatile var tickCount = 0L
    @Volatile var lastTickAt = 0L
    @Volatile var lastWatchLogAt = 0L
    val tickLock = Any()

    fun isInteractive(ctx: Context): Boolean = (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    /** A recovery of the running tunnel is queued or running. */
    fun isRecoveryPending(): Boolean =
        AntiblockVpnService.instance?.let { synchronized(it.stateLock) { it.pendingRecovery != null || it.activeRecovery != null } } == true

    /** The user picked the route by hand, so the monitor leaves it be. */
    fun isManualOverrideActive(): Boolean = appContext?.let { RouteSettings.routeMode(it) == RouteMode.MANUAL } == true

    fun reportPollInterval(previousMs: Long, pollMs: Long, hits: Int, idle: Boolean, multiplier: Int) {
        if (previousMs != pollMs) log("poll $previousMs\u2192$pollMs мс (hits=$hits idle=$idle x$multiplier)")
    }

    /** The first tick of a monitor run: the monitor's context becomes the one the checks read. */
    fun runFirstTick(ctx: Context, generation: Int) {
        appContext = ctx.applicationContext
    }

    /** One health tick: a failing check adds to [failCount], a healthy one clears it. */
    fun tick(ctx: Context, generation: Int) {
        failCount = if (HealthChecker.isHealthy()) 0 else failCount + 1
    }

    /** White entries that did not answer a hunt, by entry URI; skipped until untilMs. */
    val quarantineLock = Any()
    val quarantineByAlias = HashMap<String, QuarantineRecord>()
    private const val QUARANTINE_MS = 10 * 60_000L

    private fun quarantined(now: Long): Set<String> = synchronized(quarantineLock) {
        quarantineByAlias.filterValues { it.untilMs > now }.keys.toSet()
    }

    @Volatile private var quarantineLoaded = false

    /** Reads the records that [persistQuarantine] kept (prefs `antiblock`:`white_quarantine`) once per process; newer ones in memory win. */
    fun ensureQuarantineLoaded(ctx: Context) {
        if (quarantineLoaded) return
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("white_quarantine", null)
        synchronized(quarantineLock) {
            if (quarantineLoaded) return
            quarantineLoaded = true
            val json = try { org.json.JSONObject(raw ?: return) } catch (_: Exception) { return }
            for (uri in json.keys()) {
                val r = json.optJSONArray(uri) ?: continue
                quarantineByAlias.putIfAbsent(uri, QuarantineRecord(r.optLong(0), r.optInt(1), r.optLong(2)))
            }
        }
    }

    fun persistQuarantine(ctx: Context) {
        val json = org.json.JSONObject()
        synchronized(quarantineLock) {
            quarantineByAlias.forEach { (uri, r) -> json.put(uri, org.json.JSONArray().put(r.untilMs).put(r.failures).put(r.lastFailureAtMs)) }
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("white_quarantine", json.toString()).apply()
    }

    fun quarantine(uri: String, now: Long, ttlMs: Long = QUARANTINE_MS) = synchronized(quarantineLock) {
        val failures = (quarantineByAlias[uri]?.failures ?: 0) + 1
        quarantineByAlias[uri] = QuarantineRecord(now + ttlMs, failures, now)
        appContext?.let { persistQuarantine(it) }
    }

    /**
     * Hunts for a white entry of kind [mode] (a [ChainMode] ordinal) in the pool: ranks the pool,
     * probes the candidates by TCP, and puts the fastest that answered on probation. A new prewarm
     * or [cancelPrewarm] stops a running one between its steps.
     */
    fun startPrewarm(ctx: Context, mode: Int, force: Boolean, userVisible: Boolean): Thread? {
        if (!startPending.compareAndSet(false, true) && !force) return null
        val kind = ChainMode.values()[mode.coerceIn(0, 1)]
        appContext = ctx.applicationContext
        val net = AntiblockUtils.getNetworkState(ctx)
        val owner = WarmProofOwner(probationToken.get(), userVisible, networkKey(net), net.type, kind.name)
        val session = beginPrewarm(owner)
        val worker = Thread(StartTask(session.toInt(), ctx.applicationContext, owner.networkKey, kind.name), "white-prewarm")
        startWorker.set(worker)
        return worker.apply { isDaemon = true; start() }
    }

    /** The prewarm worker's run: the hunt of session [uid], while the running owner is still the one of [netKey] and [laneTag]. */
    fun runStart(uid: Int, ctx: Context, netKey: String, laneTag: String) {
        val owner = activeOwner.get()?.takeIf { it.networkKey == netKey && it.exitSelection == laneTag } ?: return
        val cancelled = WarmCancelProbe(uid.toLong(), owner, ctx, 1)
        hunt(ctx, ChainMode.valueOf(laneTag), uid.toLong(), !owner.monitorEnabled, { cancelled() == true })
    }

    private fun hunt(ctx: Context, kind: ChainMode, session: Long, background: Boolean, cancelled: () -> Boolean) {
        try {
            val pool = WhitelistManager.getWhitelist(ctx)
            val seeds = seedHosts[kind] ?: emptySet<String>()
            ensureQuarantineLoaded(ctx)
            val ordered = WhitelistProbe.selectCandidates(pool, 16, emptySet(), seeds, quarantined(System.currentTimeMillis()))
            if (ordered.isEmpty() || cancelled()) return
            val net = AntiblockUtils.getNetworkState(ctx)
            val lane = LaneState(RecoveryOwner(session.toInt(), SystemClock.elapsedRealtime(), networkKey(net), ""), kind.ordinal)
            val monitor = BackgroundRecoveryProgress(lane.spec).also { progress = it }
            val onTcp = TcpCheckCallback(lane, PublishProgressRef(monitor, kind.ordinal, background, "white-prewarm"), lane.spec.startedElapsedMs)
            val ranked = WhitelistProbe.scanTcp(ordered, 16, ordered.size, { passed, total, alive -> onTcp(passed, total, alive) }, null)
            if (cancelled()) return
            val collector = CandidateCollector(RunRecorder(System.currentTimeMillis(), "prewarm"), lane, ConcurrentHashMap.newKeySet(), true, kind)
            ranked.forEach { collector(it.candidate, it.tcpMs) }
            // The wave re-checks the hunt's entries and quarantines those that fail for certain, unless half or more fail.
            if (ranked.size < ordered.size && System.currentTimeMillis() >= VpnService.settleUntilMs &&
                VpnService.quarantineProbeRunning.compareAndSet(false, true)
            ) QuarantineProbeTask(ordered.map { it.uri }, lane, session.toInt(), networkKey(net), ctx, kind, AutoFailover.exitUri).run()
            // The exit-check pass: the ranked entries are tried in front of the exit, and the fastest that
            // carries it goes on probation; while none does, the fastest by TCP goes.
            val exitUri = AutoFailover.exitUri
            val carried = if (exitUri.isBlank() || ranked.isEmpty()) emptyList() else CandidateSearch(
                3, cancelled, ConcurrentHashMap(), AtomicLong(), false, ctx, ranked.map { it.candidate }, exitUri, 3, 10850,
                ranked.size, 5000, emptySet(), seeds, { log(it) }, CandidateHandler(ProbeStats(), lane, ConcurrentHashMap.newKeySet(), ConcurrentHashMap(), kind)
            ).call()
            if (cancelled()) return
            val best = carried.firstOrNull() ?: ranked.firstOrNull()
            if (best == null) {
                statusCallback("Auto: white-prewarm: ни один вход не ответил (${ordered.size})")
                return
            }
            statusCallback("Auto: white-prewarm: ${best.candidate.label} ${best.tcpMs}мс из ${ranked.size}/${ordered.size}")
            startProbation(ctx, best.candidate.uri, net.network?.hashCode() ?: 0, networkKey(net), kind, best.candidate.uri)
        } catch (e: Exception) {
            statusCallback("Auto: white-prewarm сбой: " + e.javaClass.simpleName)
        }
    }

    fun networkKey(net: NetworkState.Snapshot): String = net.type + ":" + (net.network?.toString() ?: "none")

    /**
     * Puts [uri] on probation; [WhiteEntryProbationTask] promotes it ([PromotionCheck]: the working
     * carrier, its quarantine record under [alias] cleared) and saves it as last good once it holds.
     */
    fun startProbation(ctx: Context, uri: String, networkHandle: Int, networkKey: String, kind: ChainMode, alias: String): Thread {
        appContext = ctx.applicationContext
        val token = probationToken.incrementAndGet()
        val marker = PendingCarrierProbation(uri, token, networkKey, kind, null)
        pendingProbation.set(marker)
        return Thread(WhiteEntryProbationTask(ctx, uri, networkHandle, networkKey, kind, token, marker, alias), "white-probation")
            .apply { isDaemon = true; start() }
    }

    fun isProbationCurrent(ctx: Context, uri: String, networkHandle: Int, networkKey: String, kind: ChainMode, token: Int): Boolean {
        val marker = pendingProbation.get() ?: return false
        return probationToken.get() == token && marker.carrierUri == uri && marker.networkKey == networkKey && marker.routeKind == kind
    }

    /** A promotion belongs to the probation that runs it and holds while that does. */
    fun isPromotionCurrent(ctx: Context, uri: String, networkHandle: Int, networkKey: String, kind: ChainMode, token: Int): Boolean =
        isProbationCurrent(ctx, uri, networkHandle, networkKey, kind, token)

    /** TCP time to the entry on probation, or -1 when it does not answer within [directMs]. */
    fun probeRoute(type: String, directMs: Int, tlsMs: Int): Long {
        val entry = pendingProbation.get()?.let { WhitelistManager.parseEntry(it.carrierUri) } ?: return -1L
        return try {
            val started = SystemClock.elapsedRealtime()
            Socket().use { it.connect(InetSocketAddress(entry.host, entry.port), directMs) }
            SystemClock.elapsedRealtime() - started
        } catch (_: Exception) {
            -1L
        }
    }

    fun isProbeOk(result: Long, type: String): Boolean = result >= 0L

    fun saveLastGood(uri: String, networkKey: String, kind: ChainMode) {
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString("white_last_good_" + kind.name, uri)
            ?.putString("white_last_good_net", networkKey)
            ?.apply()
    }
}

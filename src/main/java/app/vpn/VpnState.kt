package app.vpn

import android.content.Context
import android.util.Log
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.VlessEngine
import com.zalrotec.freeze.tv.TvXrayEngine
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Xray core and the route it serves. The core runs in TvXrayEngine on VlessEngine's config,
 * with its SOCKS inbound on [socksPort]; each started route gets a new epoch, and the VPN service
 * builds its TUN for that epoch only. The service imports this object as XrayEngine, AuthHelper
 * as TunnelController.
 */
object VpnState {
    private const val TAG = "VpnState"

    fun log(message: String) {
        Log.i(TAG, message)
    }

    /** A link without its #label: links that differ only in label are one route. */
    fun normalizeUri(uri: String): String = uri.trim().substringBefore('#')

    /** A link's name in logs: its #label, else its scheme and host:port without the user id. */
    fun uriLabel(uri: String): String =
        uri.substringAfter('#', "").trim().ifEmpty { uri.substringBefore("://") + "://" + normalizeUri(uri).substringAfter("://").substringAfter('@').substringBefore('?') }

    fun keyOf(uri: String): String = normalizeUri(uri)

    /** JSON text of one config value: strings quoted, null as null, the rest as they print. */
    fun jsonValue(value: Any?): String = if (value is String) org.json.JSONObject.quote(value) else org.json.JSONObject.wrap(value).toString()

    /** Runs the live probe of a white entry on probation; null when the probe itself failed to run. */
    fun runLiveProbe(networkHandle: Int, uri: String, probe: () -> Boolean): Boolean? =
        try { probe() } catch (_: Exception) { null }

    /** Epoch of the current route; a stop or a new start makes every older epoch stale. */
    @JvmField val routeEpoch = AtomicInteger(0)
    /** One id per engine start, read by the UI's connection check. */
    @JvmField val sessionId = AtomicInteger(0)
    @JvmField val pendingCount = AtomicInteger(0)
    /** RU-rule reloads under way against the running core. */
    @JvmField val reloadsInFlight = AtomicInteger(0)
    @JvmField val sentinel = Any()

    @Volatile @JvmField var running = false
    @Volatile @JvmField var enabled = false
    @Volatile @JvmField var isBusy = false
    @Volatile @JvmField var stopping = false
    @Volatile @JvmField var restorePending = false
    @Volatile @JvmField var lastUri = ""
    @Volatile @JvmField var lastConfig = ""
    @Volatile @JvmField var activeUri = ""
    @Volatile @JvmField var ruDirectReady = false
    @Volatile @JvmField var ruDomains: List<String> = emptyList()
    @Volatile @JvmField var whiteHopEndpoint = ""
    /** Keys (host:port) of the white entries that the exit-check pass recorded ([CandidateHandler]). */
    @JvmField val provenKeys: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    val proxyRunning: Boolean get() = running
    val isRunning: Boolean get() = running
    val routeActive: Boolean get() = running
    @JvmField val epoch: AtomicInteger = routeEpoch
    /** The engine-start generation that a route attempt was made under. */
    @JvmField val generation: AtomicInteger = sessionId
    val routeGeneration: AtomicInteger get() = routeEpoch
    val engineEpoch: AtomicInteger get() = routeEpoch
    val sessionGeneration: AtomicInteger get() = sessionId
    /** RU direct (Russian sites past the VPN) as the running core has it. */
    val ruNovpnMode: Boolean get() = ruDirectReady
    val ruRulesLoaded: Boolean get() = running
    val ruRulesActive: Boolean get() = running && ruDirectReady
    var domains: List<String>
        get() = ruDomains
        set(value) { ruDomains = value }
    val socksRunning: Boolean get() = running
    val engineRunning: Boolean get() = running
    val xrayRunning: Boolean get() = running
    val lastStatus: String get() = describe().trim()

    /** True when the network in use has [capability] (a NetworkCapabilities.NET_CAPABILITY_*). */
    fun hasCapability(capability: Int): Boolean {
        val ctx = PrewarmController.appContext ?: return false
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        return com.zalrotec.freeze.remote.NetworkState.snapshot(ctx).network?.let { cm.getNetworkCapabilities(it) }?.hasCapability(capability) == true
    }
    /** The core's process when it runs as one; its log lines are mirrored to [logLines]. */
    val process: Process? get() = VlessEngine.process
    /** The core's recent log lines shown to developer accounts. */
    val logLines = java.util.concurrent.ConcurrentLinkedDeque<String>()
    val active: Boolean get() = running
    /** VlessEngine's mode of the route: MODE_DIRECT_PROXY (2) on an external SOCKS proxy (the remote WARP server's), else 0. */
    val proxyKind: Int get() = if (activeUri.startsWith("socks://")) VlessEngine.MODE_DIRECT_PROXY else 0
    /** The proxy kind of the running route (2: an external proxy) and the link it runs. */
    val transport: Int get() = proxyKind
    val selectedEndpoint: String get() = activeUri

    fun socksPort(): Int = 10818

    fun parseVless(uri: String) = VlessEngine.parseVlessUri(uri)

    fun proxyPort(): Int = socksPort()

    fun isStopped(): Boolean = !running

    /** A line for the running service's log file. */
    fun appendLog(line: String) { com.zalrotec.freeze.remote.AntiblockVpnService.instance?.log(line) }

    /**
     * Starts the core for a vless:// link and then the VPN service, which builds the TUN once the
     * SOCKS port answers. The handle is the route epoch.
     */
    fun startVless(
        ctx: Context,
        uri: String,
        ruDirect: Boolean,
        ruRanges: Collection<String>,
        ruDomains: Collection<String>
    ): StartResult {
        if (!startEngine(ctx, uri, ruDirect, ruDomains.toList())) return StartResult()
        sessionId.incrementAndGet()
        RouteManager.connect(ctx)
        return StartResult(true, routeEpoch.get().toLong())
    }

    /**
     * Starts the core for a vless:// link with the RU direct rules, or for `localdns://direct`
     * (media direct) with every connection leaving straight from the device.
     */
    fun startEngine(ctx: Context, uri: String, ruDirect: Boolean, domains: List<String>): Boolean {
        if (uri == "localdns://direct") {
            // TUN mode: YouTube and Discord get their DoH servers, fragmenting outbounds and QUIC rules.
            val json = XrayConfigBuilder("", 0, "", "", ruDirect, domains, ctx, true, "", false).invoke()
            return startConfig(ctx, json, uri, ruDirect, domains)
        }
        val cfg = VlessEngine.parseVlessUri(uri) ?: return false
        val json = VlessEngine.generateConfig(cfg, ruDirect, emptyList(), domains, socksPort = socksPort())
        return startConfig(ctx, json, uri, ruDirect, domains)
    }

    /** Starts the core on [json] for the route [uri]; the route gets a new epoch. */
    @Synchronized
    fun startConfig(ctx: Context, json: String, uri: String, ruDirect: Boolean, domains: List<String>): Boolean {
        isBusy = true
        try {
            if (running) stopAll()
            if (!TvXrayEngine.start(ctx, json)) return false
            lastConfig = json
            lastUri = uri
            activeUri = uri
            ruDirectReady = ruDirect
            ruDomains = domains
            enabled = true
            stopping = false
            routeEpoch.incrementAndGet()
            running = true
            return true
        } finally {
            isBusy = false
        }
    }

    /** Brings the last route back for a service restored without the UI. */
    fun restoreRoute(ctx: Context): Boolean {
        try {
            return running || restartEngine(ctx)
        } finally {
            synchronized(sentinel) { restorePending = false }
        }
    }

    /**
     * Restarts the core on its last route; a vless link gets its config built again with the RU
     * direct rules as saved now. A process started without one (always-on, sticky restart) takes
     * the link stored in prefs `antiblock`.
     */
    fun restartEngine(ctx: Context): Boolean {
        val stored = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getString("vless_uri", "") ?: ""
        val rules = AntiblockUtils.loadRuleSet(ctx, ruDirectReady)
        return when {
            lastUri.startsWith("vless://") -> startEngine(ctx, lastUri, rules.enabled, rules.domains)
            lastConfig.isNotEmpty() -> startConfig(ctx, lastConfig, lastUri, ruDirectReady, ruDomains)
            stored.startsWith("vless://") -> startEngine(ctx, stored, rules.enabled, rules.domains)
            else -> false
        }
    }

    fun isActiveSession(id: Int): Boolean = running && id == sessionId.get()

    /** A start is under way, or a stop of a service that is still there. */
    fun isTransitioning(): Boolean = isBusy || (stopping && AntiblockVpnService.instance != null)

    fun isEpochLive(epoch: Int): Boolean = running && epoch > 0 && epoch == routeEpoch.get()

    fun isStale(epoch: Int): Boolean = epoch != routeEpoch.get()

    fun isEpochCurrent(epoch: Int): Boolean = isEpochLive(epoch)

    fun isRouteUsable(epoch: Int): Boolean = isEpochLive(epoch)

    fun isRouteCurrent(epoch: Int): Boolean = isEpochLive(epoch)

    /** Key of the route that [epoch] serves, empty when that epoch is not live. */
    fun routeKey(epoch: Int): String = if (isEpochLive(epoch)) keyOf(activeUri) else ""

    /** The outcome of bringing a route up: whether its proxy answers, and its epoch. */
    data class RouteAttempt(val proxyConfirmed: Boolean, val routeEpoch: Int?)

    /** What the core reports about its route, for logs. */
    val coreStatus: String get() = describe().trim()

    /** Whether [epoch] is still the newest route, so that its owner may stop or replace it. */
    fun isRouteOwned(epoch: Int): Boolean = epoch > 0 && epoch == routeEpoch.get()

    /** The live route as it stands, to restore after a failed switch. */
    fun captureRouteSnapshot(ctx: Context): LiveRouteSnapshot = LiveRouteSnapshot(
        ctx, activeUri, null, enabled, null, null, proxyKind, "127.0.0.1", socksPort(), "", "", "socks",
        isChainActive(), "", "", coreStatus, routeEpoch.get()
    )

    /**
     * Stops the core of the route [epoch] and keeps the epoch, so that only its owner starts the
     * next route; null when a newer route owns the core.
     */
    @Synchronized
    fun freezeVpnGeneration(epoch: Int): Int? {
        if (!isRouteOwned(epoch)) return null
        TvXrayEngine.stop()
        running = false
        return epoch
    }

    /** Starts the core on [vless] in place of the frozen route [pendingEpoch], which must still be the newest. */
    fun connectRoute(ctx: Context, vless: String, bypass: Boolean, pendingEpoch: Int): RouteAttempt {
        if (!isRouteOwned(pendingEpoch)) return RouteAttempt(false, null)
        val rules = AntiblockUtils.loadRuleSet(ctx, bypass)
        if (!startEngine(ctx, vless, rules.enabled, rules.domains)) return RouteAttempt(false, pendingEpoch)
        return RouteAttempt(true, routeEpoch.get())
    }

    /** The route [epoch] as the core serves it now. */
    fun lookupRoute(epoch: Int): RouteAttempt = RouteAttempt(isEpochLive(epoch), epoch)

    /** The live route that is [snapshot]'s route, or null when the core serves another. */
    fun findRouteForSnapshot(snapshot: LiveRouteSnapshot, epoch: Int): Int? =
        epoch.takeIf { isEpochLive(it) && normalizeUri(activeUri) == normalizeUri(snapshot.uri) }

    /** A restarted route: [id] is its new epoch. */
    data class RouteRestart(val ok: Boolean, val id: Int?)

    /** Restarts the core of the live route [epoch] for a full restart of the service. */
    fun resolveRoute(epoch: Int): RouteRestart {
        val ctx = AntiblockVpnService.instance ?: return RouteRestart(false, null)
        if (!isEpochLive(epoch) || !restartEngine(ctx)) return RouteRestart(false, null)
        return RouteRestart(true, routeEpoch.get())
    }

    fun hasLiveRoute(): Boolean = isEpochLive(routeEpoch.get())

    fun isMediaDirect(): Boolean = activeUri == "localdns://direct"

    fun isDnsBypass(): Boolean = activeUri.startsWith("localdns://")

    fun isChainActive(): Boolean = running && VlessEngine.isChainMode

    fun isBypassing(): Boolean = isChainActive()

    fun isWhiteHopActive(): Boolean = isChainActive() && whiteHopEndpoint.isNotEmpty()

    fun currentUri(): String = activeUri

    /** Marks a stop in progress before the previous service is asked to stop. */
    fun prepareStop() {
        stopping = true
    }

    /** Stops the core; the epoch moves on so that no TUN is built for the stopped route. */
    @Synchronized
    fun stopAll() {
        TvXrayEngine.stop()
        running = false
        stopping = false
        activeUri = ""
        routeEpoch.incrementAndGet()
    }

    fun releaseEpoch(epoch: Int) {
        if (isEpochLive(epoch)) stopAll()
    }

    /** The TV core runs inside the app process, so no sidecar process is left to reap. */
    fun reapSidecars(reason: String) {
        Log.i(TAG, "reapSidecars: none ($reason)")
    }

    /** Forgets the route: the core stops and the last link is not reused. */
    fun reset() {
        stopAll()
        enabled = false
        lastUri = ""
        lastConfig = ""
    }

    fun describe(): String = " engine running=$running epoch=${routeEpoch.get()}"
}

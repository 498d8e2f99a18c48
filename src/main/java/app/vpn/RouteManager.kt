package app.vpn

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.AntiblockWidget
import com.zalrotec.freeze.remote.VpnAppRoutePolicy
import com.zalrotec.freeze.remote.WarpRemoteRoute
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong

/**
 * Starts and stops the VPN service and keeps the per-app selection (prefs `antiblock_apps`, key
 * `selected`, the set that VpnAppRoutePolicy filters its lanes by).
 */
object RouteManager {
    private val stopTicketSeq = AtomicLong(0L)
    @Volatile private var appliedScheme = "legacy"

    fun selectedPackages(ctx: Context): LinkedHashSet<String> =
        LinkedHashSet(
            ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
                .getStringSet("selected", emptySet()) ?: emptySet()
        )

    fun saveSelection(ctx: Context, packages: Set<String>) {
        ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE).edit()
            .putStringSet("selected", LinkedHashSet(packages)).apply()
    }

    fun isUserStopped(ctx: Context): Boolean =
        ctx.getSharedPreferences("antiblock_vpn_state", Context.MODE_PRIVATE).getBoolean("user_stopped", false)

    /** Starts the service; the core is brought back first when it is not running. */
    fun connect(ctx: Context) {
        if (!VpnState.running) VpnState.restoreRoute(ctx)
        ctx.startService(Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.START"))
    }

    @JvmStatic fun refreshWidgetsNow(ctx: Context) = AntiblockWidget.updateAll(ctx)

    /** Asks a running tunnel to rebuild its TUN for a changed app selection. */
    fun restartApps(ctx: Context) {
        if (AntiblockVpnService.instance == null) return
        ctx.startService(Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.RESTART_APPS"))
    }

    /**
     * Sends the service a STOP with a ticket; the ticket's latch in
     * [AntiblockVpnService.stopLatches] opens once the service is destroyed.
     */
    fun requestStop(ctx: Context, origin: String, reason: String) {
        if (AntiblockVpnService.instance == null) return
        val ticket = stopTicketSeq.incrementAndGet()
        val latches = AntiblockVpnService.stopLatches.h
        synchronized(latches) { latches[ticket] = CountDownLatch(1) }
        ctx.startService(
            Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.STOP")
                .putExtra("tv_stop_ticket", ticket)
                .putExtra("stop_origin", origin)
                .putExtra("stop_reason", reason)
        )
    }

    fun stopTunnel(ctx: Context, origin: String, reason: String) = requestStop(ctx, origin, reason)

    /** Tells the user what went wrong with the running tunnel. */
    fun notifyError(ctx: Context, message: String) {
        AntiblockVpnService.lastError = message
        Handler(Looper.getMainLooper()).post { Toast.makeText(ctx.applicationContext, message, Toast.LENGTH_LONG).show() }
    }

    /** A tunnel built under another scheme is stopped when the scheme changes. */
    fun applyScheme(ctx: Context, scheme: String, reason: String) {
        if (scheme == appliedScheme) return
        appliedScheme = scheme
        requestStop(ctx, scheme, reason)
    }

    /** Asks a running tunnel to reload its per-app lanes and DNS rules; false when none runs. */
    fun requestLaneReload(ctx: Context, reason: String): Boolean {
        if (AntiblockVpnService.instance == null) return false
        ctx.startService(Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.LANE_RELOAD").putExtra("reason", reason))
        return true
    }

    /** Telegram without VPS was switched on: the tunnel reloads its lanes, the relay race is warmed and the DC routes pooled. */
    fun refreshTelegramNovps(ctx: Context) {
        requestLaneReload(ctx, "telegram-novps")
        AntiblockUtils.startNoVps(ctx)
    }

    /** The smart-DNS provider saved in the app settings (Auto when unset or unknown). */
    fun smartDnsProvider(ctx: Context): String =
        SmartDns.normalizeProvider(ctx.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE).getString("smart_dns_provider_v1", null))

    /** The AI services whose apps are selected and routed through smart DNS. */
    fun smartDnsServices(ctx: Context): Set<String> =
        SmartDns.servicesForPackages(smartDnsPackages(ctx), SmartDns.supportedServices())

    /** The selected apps that are routed through smart DNS. */
    fun smartDnsPackages(ctx: Context): LinkedHashSet<String> = LinkedHashSet(VpnAppRoutePolicy.dnsPackages(ctx))

    /**
     * Issues a one-time handoff token for the route [epoch], valid for 5 s, that an ENGINE_CHANGED
     * must carry; its id goes in the intent's `handoff_token`.
     */
    fun issueHandoff(epoch: Int, proof: StableLink? = null): Pair<Long, HandoffToken> {
        val token = HandoffToken(epoch, android.os.SystemClock.elapsedRealtime() + 5000L, proof)
        val id = AntiblockVpnService.handoffTokenSeq.incrementAndGet()
        AntiblockVpnService.handoffTokens[id] = token
        return id to token
    }

    /**
     * Hands the running tunnel the route [preferredEpoch] with a handoff token and waits for the
     * service's ACK; true when it accepted. [restartOnly] keeps the TUN as it is. Not for the main
     * thread, which the service answers on.
     */
    fun requestEngineChange(context: Context, mode: String, detail: String, restartOnly: Boolean, preferredEpoch: Int): Boolean {
        if (AntiblockVpnService.instance == null || !VpnState.isEpochLive(preferredEpoch)) return false
        val (id, token) = issueHandoff(preferredEpoch)
        val intent = Intent(context, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.ENGINE_CHANGED")
            .putExtra("route_epoch", preferredEpoch).putExtra("handoff_token", id)
            .putExtra("reason", detail).putExtra("rebind_tun", !restartOnly).putExtra("exit_uri", mode)
        if (!dispatchServiceIntent(context, intent)) {
            AntiblockState.completeHandoff(id, token, false)
            return false
        }
        if (!token.latch.await(5000L, java.util.concurrent.TimeUnit.MILLISECONDS)) AntiblockState.completeHandoff(id, token, false)
        return token.acked.get()
    }

    /** Starts the tunnel again on the running route unless the user stopped it; false when not started. */
    fun restartTunnel(ctx: Context): Boolean {
        if (isUserStopped(ctx) || !VpnState.running) return false
        connect(ctx)
        return true
    }

    /** Fails the tunnel of the route [preferredEpoch] closed, so that no app traffic leaves outside it. */
    fun failClosedStop(preferredEpoch: Int, context: Context, reason: String) {
        Handler(Looper.getMainLooper()).post {
            val service = AntiblockVpnService.instance
            if (service != null && AntiblockVpnService.tunnelRunning) {
                AntiblockVpnService.failTunnel(service, reason, "\u274c VPN route is not ready", preferredEpoch)
            } else {
                VpnState.releaseEpoch(preferredEpoch)
            }
        }
    }

    /** Sends the service an intent; false when it could not be started. */
    fun dispatchServiceIntent(ctx: Context, intent: Intent): Boolean =
        try {
            ctx.startService(intent) != null
        } catch (_: Exception) {
            false
        }

    fun isWarpRemoteId(id: String): Boolean = WarpRemoteRoute.isId(id)

    /** The remote WARP server's SOCKS endpoint, as the route the screen connects to. */
    fun socksUrl(): String = WarpRemoteRoute.marker()

    /** Starts the core on the remote WARP server's SOCKS proxy, then the VPN service. */
    fun startWarp(ctx: Context, ruDirect: Boolean, ruDomains: Collection<String>): StartResult {
        val outcome = WarpRemoteRoute.startOwned(ctx, ruDirect, ruDomains.toList())
        if (!outcome.ok) return StartResult()
        VpnState.sessionId.incrementAndGet()
        connect(ctx)
        return StartResult(true, outcome.epoch.toLong())
    }

    /** Guards the route state (prefs `antiblock`) that config builds read and clear. */
    @JvmField val routeLock = Any()

    /** The route state: whether the VPS exit was proven down, and until when that holds. */
    fun loadState(ctx: Context): RuntimeState {
        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        return RuntimeState(prefs.getString("last_network_key", "") ?: "", 0L,
            vpsExitDownProven = RouteSettings.isExitDown(ctx), exitDownUntilMs = prefs.getLong("exit_down_until_ms", 0L))
    }

    /** The exit-down hold is over: the VPS is tried again. */
    fun clearExitDown(ctx: Context, state: RuntimeState) {
        state.vpsExitDownProven = false
        state.exitDownUntilMs = 0L
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit().remove("exit_down").remove("exit_down_until_ms").apply()
    }

    fun currentMode(ctx: Context): RouteMode = RouteSettings.routeMode(ctx)

    /** The platforms the Auto route keeps a route for; Telegram, Discord and YouTube also have a path without the VPS. */
    fun routes(ctx: Context): List<SelectedGroup> = ChatPlatform.values().map {
        val local = it == ChatPlatform.TELEGRAM || it == ChatPlatform.DISCORD || it == ChatPlatform.YOUTUBE
        SelectedGroup(it, local, currentMode(ctx) == RouteMode.NO_VPS, it == ChatPlatform.TELEGRAM && AntiblockUtils.isNoVpsEnabled(ctx), false, false, false)
    }

    /** The platform's apps go through the tunnel: Telegram's apps, or an AI service routed by smart DNS. */
    fun isEnabled(ctx: Context, platform: ChatPlatform): Boolean =
        if (platform == ChatPlatform.TELEGRAM) AntiblockState.containsTelegram(AntiblockState.tunPackages(ctx))
        else platform.id in smartDnsServices(ctx)

    /** The last route probe's samples: per platform, and of the VPS exit (null when it was not probed). */
    val probeSamples = ConcurrentHashMap<ChatPlatform, HealthSample>()
    @Volatile var vpsSample: HealthSample? = null

    fun recordProbe(ctx: Context, vps: HealthSample?, transports: Map<ChatPlatform, HealthSample>, detail: String) {
        synchronized(routeLock) {
            probeSamples.putAll(transports)
            vpsSample = vps
        }
        Log.i("RouteManager", "route probe " + transports.entries.joinToString { "${it.key.id}=${it.value.latencyMs ?: "fail"}" } + " " + detail)
    }
}

/** The route probe waits until the route's warm-up ends (elapsedRealtime). */
val RuntimeState.blockedUntilMs: Long get() = warmUntilElapsedMs

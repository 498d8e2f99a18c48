/*
 * Drives one VPN start attempt, tagged by stamp: it chooses a server and link, may run auto-route
 * checks, resolves a connection mode and URI, waits for an earlier service to stop, loads the
 * native library, checks the Go runtime and starts the engine. After each blocking step it
 * rechecks activity.isCurrent(stamp) and thread interruption, and returns without UI work once
 * either fails. UI changes are posted to the activity as action objects.
 */
package app.tv.ui

import android.os.Looper
import android.util.Log

import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.tv.TvMainActivity

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import libv2ray.Libv2ray

import common.AutoExitActions
import app.vpn.AuthHelper
import core.EngineErrorAction
import app.vpn.ProxyLinkFilter
import app.vpn.RouteManager
import core.RoutingSettings
import app.vpn.StartResult
import app.vpn.VpnState

class StartVpnTask(
    private val serverName: String?,
    private val directOnly: Boolean,
    private val activity: TvMainActivity,
    private val stamp: Long
) : () -> Unit {

    /**
     * Clears activity.instance only if it still refers to this thread, so a thread that has since
     * replaced it keeps its slot, even when start throws.
     */
    override fun invoke() {
        try {
            start()
        } finally {
            if (activity.instance == Thread.currentThread()) activity.instance = null
        }
    }

    private fun start() {
        val target = serverName ?: AuthHelper.DEFAULT_SERVER
        // Direct-only attempts skip the refresh; it runs before the first stamp check, so it
        // happens even for an attempt that turns out to be stale.
        val freshVless = if (directOnly) null else AuthHelper.refreshVlessLink(activity, target)
        if (!activity.isCurrent(stamp)) return
        val defaultServer = AuthHelper.DEFAULT_SERVER
        // Take the engine's last URI only while it is enabled and not busy; anything isUsableLink
        // rejects is replaced by the default server's stored URI, which may itself be null.
        var link: String? = if (VpnState.enabled && !VpnState.isBusy) VpnState.lastUri else ""
        if (!ProxyLinkFilter.isUsableLink(link)) link = null
        if (link == null) link = AuthHelper.getStoredVlessUri(activity, defaultServer)
        val autoRoute = !directOnly && serverName == null && AuthHelper.shouldAutoRoute(activity)
        if (autoRoute) {
            activity.post(TvActionTask(activity, 3))
            // A false result means timeout, interruption or a stale stamp; waitForPreviousService
            // has already posted any failure action.
            if (!waitForPreviousService(activity, stamp)) return
        }
        if (!activity.isCurrent(stamp) || Thread.currentThread().isInterrupted) return
        var connectName = serverName
        if (autoRoute) {
            activity.post(TvActionTask(activity, 4))
            val baseRoute = AuthHelper.currentRoute(activity)
            val nextAutoUri = AuthHelper.selectAutoRoute(activity, ConnectionCheckTask(activity, stamp, 2))
            if (!activity.isCurrent(stamp) || Thread.currentThread().isInterrupted) return
            // On success the chosen serverId becomes the connection name and link is dropped, so
            // finishRoute falls through to that server's stored URI.
            if (nextAutoUri != null &&
                AuthHelper.tryAutoRoute(activity, nextAutoUri, ConnectionCheckTask(activity, stamp, 0))
            ) {
                connectName = nextAutoUri.serverId
                activity.post(AutoExitActions(activity, 7, nextAutoUri))
                link = null
            } else {
                // If auto-routing fails, the base route captured before selection must still be
                // valid for its baseEpoch; otherwise the attempt ends here.
                if (!AuthHelper.isRouteValid(activity, baseRoute, baseRoute.baseEpoch, ConnectionCheckTask(activity, stamp, 1))) {
                    activity.clearPending(stamp)
                    activity.post(TvActionTask(activity, 5))
                    return
                }
                if (!ProxyLinkFilter.isUsableLink(link)) link = null
                activity.post(TvActionTask(activity, 6))
                connectName = defaultServer
            }
        } else {
            // With an explicit server or direct-only mode the early link is discarded; VLESS then
            // uses the refreshed link, the server's stored URI, or a built one when no name was
            // given.
            link = null
        }
        finishRoute(connectName, target, freshVless, link)
    }

    private fun finishRoute(
        connectName: String?,
        target: String,
        freshVless: String?,
        storedLink: String?
    ) {
        val resolved = connectName ?: AuthHelper.DEFAULT_SERVER
        val unavailable = TvMainActivity.isServerUnavailable(resolved)
        val warpRemote = RouteManager.isWarpRemoteId(resolved)
        val hasWarp = AuthHelper.hasWarpRoute()
        // Cases are checked in order, so directOnly wins over everything; a WARP remote id without
        // a WARP route is unavailable, e.g. warpRemote true and hasWarp false gives UNAVAILABLE.
        val mode = when {
            directOnly -> ConnectionMode.MEDIA_DIRECT
            unavailable -> ConnectionMode.UNAVAILABLE
            warpRemote -> {
                if (hasWarp) ConnectionMode.REMOTE_WARP
                else ConnectionMode.UNAVAILABLE
            }
            else -> ConnectionMode.VLESS
        }
        // A freshly refreshed link only applies to the server it was fetched for
        val vlessUri = if (freshVless != null && resolved == target) freshVless else null
        val uri: String = when (mode) {
            ConnectionMode.UNAVAILABLE -> {
                activity.resetUi()
                activity.clearPending(stamp)
                activity.post(ServerUnavailableAction(stamp, activity, resolved))
                return
            }
            ConnectionMode.MEDIA_DIRECT -> "localdns://direct"
            ConnectionMode.REMOTE_WARP -> RouteManager.socksUrl()
            // Takes the first non-null of the refreshed link and the stored link, then either the
            // named server's stored URI or, with no name, a URI built from the selected server,
            // falling back to activity.lastUri only when it equals the saved vless_uri and no
            // saved server is recorded.
            ConnectionMode.VLESS -> vlessUri ?: storedLink ?: if (connectName != null) {
                AuthHelper.getStoredVlessUri(activity, resolved)
            } else {
                val built = AuthHelper.buildVlessUri(activity, AuthHelper.selectedServer(activity))
                val prefs = activity.getSharedPreferences("antiblock", 0)
                val lastUri = activity.lastUri
                val savedUri = prefs.getString("vless_uri", null)
                val savedServer = prefs.getString("vless_uri_server", "") ?: ""
                when {
                    ProxyLinkFilter.isUsableLink(built) -> built
                    lastUri != null && lastUri == savedUri &&
                        savedServer.isBlank() && ProxyLinkFilter.isUsableLink(lastUri) -> lastUri
                    else -> ""
                }
            }
        }
        if (!activity.isCurrent(stamp)) return
        if (connectName != null && ProxyLinkFilter.isUsableLink(uri)) {
            activity.lastUri = uri
        }
        // A blank URI, or a VLESS URI that fails isUsableLink, ends the attempt with a
        // configuration hint on the UI thread.
        if (uri.isBlank() || (mode == ConnectionMode.VLESS && !ProxyLinkFilter.isUsableLink(uri))) {
            activity.resetUi()
            activity.clearPending(stamp)
            activity.runOnUiThread(ConfigHintRunnable(activity, 0))
            return
        }
        if (!activity.isCurrent(stamp)) return
        // Wait for the old service right before loading the engine; on the auto-route path this is
        // the second wait.
        if (!waitForPreviousService(activity, stamp)) return
        if (!activity.isCurrent(stamp)) return
        val diagnostics = TvMainActivity.buildDiagnostics(activity)
        activity.logLine("2a/5 \u043f\u0435\u0440\u0435\u0434 System.loadLibrary(gojni)\n$diagnostics")
        var loadError: String? = null
        var loaded = false
        // Throwable is caught because a failed loadLibrary throws an Error such as
        // UnsatisfiedLinkError, which an Exception handler would miss.
        try {
            System.loadLibrary("gojni")
            loaded = true
            activity.logLine("2b/5 libgojni \u0417\u0410\u0413\u0420\u0423\u0416\u0415\u041d OK \u2014 \u043d\u0430\u0442\u0438\u0432\u043a\u0430 \u0436\u0438\u0432\u0430\u044f\n$diagnostics")
        } catch (e: Throwable) {
            val error = "${e.javaClass.simpleName}: ${e.message}"
            loadError = error
            activity.logLine("2b/5 \u041e\u0428\u0418\u0411\u041a\u0410 \u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0418 libgojni:\n$error\n$diagnostics")
        }
        if (!loaded) {
            activity.resetUi()
            activity.clearPending(stamp)
            activity.post(EngineErrorAction(activity, loadError, diagnostics, 9))
            return
        }
        activity.logLine("2c/5 \u043f\u0435\u0440\u0435\u0434 Libv2ray.checkVersionX \u2014 \u0421\u0422\u0410\u0420\u0422 Go-\u0420\u0410\u041d\u0422\u0410\u0419\u041c\u0410 (go.Seq.init)\n$diagnostics")
        // checkVersionX is the first call into the Go library; its failure is reported with the
        // thrown exception and the diagnostics.
        val version = try {
            Libv2ray.checkVersionX().also {
                activity.logLine("2d/5 Go-\u0440\u0430\u043d\u0442\u0430\u0439\u043c \u0416\u0418\u0412: $it\n$diagnostics")
            }
        } catch (e: Throwable) {
            activity.logLine("2d/5 Go-\u0440\u0430\u043d\u0442\u0430\u0439\u043c \u041e\u0428\u0418\u0411\u041a\u0410: ${e.javaClass.simpleName}: ${e.message}\n$diagnostics")
            activity.resetUi()
            activity.clearPending(stamp)
            activity.post(EngineErrorAction(activity, e, diagnostics, 10))
            return
        }
        if (!activity.isCurrent(stamp)) return
        val config = RoutingSettings.load(activity)
        activity.logLine("3a/5 \u043f\u0435\u0440\u0435\u0434 VlessEngine.start (Go OK: $version, ruDirect=${config.ruDirect}, ruDomains=${config.ruDomains.size}) [APK-TV-RU-DIRECT-V1]\n$diagnostics")
        // Any exception from either start path is swallowed and replaced by a default StartResult,
        // so the outcome is read only from result.ok.
        val result = runCatching {
            if (mode == ConnectionMode.REMOTE_WARP) {
                RouteManager.startWarp(activity, config.ruDirect, config.ruDomains)
            } else {
                VpnState.startVless(activity, uri, config.ruDirect, config.ruRanges, config.ruDomains)
            }
        }.getOrElse { StartResult() }
        val ok = result.ok
        activity.logLine("3b/5 VlessEngine.start \u0432\u0435\u0440\u043d\u0443\u043b ok=$ok ruDirect=${config.ruDirect} [APK-TV-RU-DIRECT-V1] \u2014 \u044f\u0434\u0440\u043e \u043d\u0435 \u0443\u0440\u043e\u043d\u0438\u043b\u043e \u043f\u0440\u043e\u0446\u0435\u0441\u0441")
        // On success onEngineStarted decides whether to go on, and a false return ends the attempt
        // without a result action; only a failure clears pending state before StartResultAction is
        // posted.
        if (ok && !TvMainActivity.onEngineStarted(activity, stamp, result.handle)) return
        if (!ok) activity.clearPending(stamp)
        activity.post(StartResultAction(activity, stamp, ok))
    }

    companion object {

        /**
         * Asks a running service to stop and waits up to five seconds for its stop latches.
         */
        @JvmStatic
        fun waitForPreviousService(activity: TvMainActivity, stamp: Long): Boolean {
            if (!activity.isCurrent(stamp) || Thread.currentThread().isInterrupted) return false
            VpnState.prepareStop()
            var ok = false
            // On the main looper no stop request or wait happens, ok stays false, and the call
            // reports failure.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                if (AntiblockVpnService.runningInstance != null || AntiblockVpnService.isRunning) {
                    RouteManager.requestStop(activity, "legacy", "unspecified")
                }
                // All waits share one five-second deadline: if the first latch takes 3 s, the next
                // gets about 2 s before the loop gives up.
                val latches = AntiblockVpnService.stopLatches
                val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5000L)
                while (!Thread.currentThread().isInterrupted) {
                    // Each pass takes the first remaining latch under a lock on latches.h; when
                    // none is left the stop counts as complete.
                    val latch = synchronized(latches.h as LinkedHashMap<*, *>) {
                        (latches.h as LinkedHashMap<*, *>).values.firstOrNull() as CountDownLatch?
                    }
                    if (latch == null) {
                        ok = true
                        break
                    }
                    val remaining = deadline - System.nanoTime()
                    if (remaining <= 0L) break
                    try {
                        if (!latch.await(remaining, TimeUnit.NANOSECONDS)) break
                    } catch (e: InterruptedException) {
                        // Restoring the interrupt flag makes the final check return false, so
                        // callers see the interruption.
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            }
            Log.i("TV369", "Previous service stopped=$ok [TV-STOP-ACK-V1]")
            // Failure UI is posted only while the attempt is still current.
            if (!ok && activity.isCurrent(stamp)) {
                activity.clearPending(stamp)
                activity.post(TvActionTask(activity, 7))
            }
            // Stamp and interrupt are rechecked because the wait can last up to five seconds.
            return ok && activity.isCurrent(stamp) && !Thread.currentThread().isInterrupted
        }
    }
}

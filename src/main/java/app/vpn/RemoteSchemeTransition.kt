/*
 * Moves a live VPN to another remote scheme: it stops the current route generation, connects a new
 * route either directly or through RouteSelector, hands the tunnel over to that route and
 * broadcasts the outcome. switchScheme runs the whole sequence under the transitioning guard and
 * AuthHelper.connectInProgress, so only one transition runs at a time and it backs off when
 * another connect is active. Route ownership is tracked by integer epochs in VpnState, and
 * ownership and isSafeToSwitch are checked again between steps. Failures go through rollback,
 * which restores the earlier route or stops fail-closed; finally always clears transitioning.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.util.concurrent.atomic.AtomicBoolean

object RemoteSchemeTransition {

    /**
     * True for the whole of one switchScheme call, so a concurrent call fails the compareAndSet
     * and returns false at once.
     */
    val transitioning = AtomicBoolean(false)

    /**
     * Returns true when the schemes match, when nothing was active, or after a confirmed switch,
     * and false otherwise. It blocks with Thread.sleep and waits for a task posted to the main
     * looper, so it expects to run off the main thread.
     */
    fun switchScheme(ctx: Context, fromScheme: String, toScheme: String): Boolean {
        // Returns before the guard is taken, so this case never blocks or conflicts with a running
        // transition.
        if (fromScheme == toScheme) return true
        if (!transitioning.compareAndSet(false, true)) return false
        val appCtx = ctx.applicationContext
        // The original tunnel and running state are captured before anything changes, because
        // every later safety check and rollback compares against them.
        val wasUp = AntiblockVpnService.isTunnelUp
        val wasRunning = VpnState.running
        val sourceRouteEpoch = VpnState.routeEpoch.get()
        // The snapshot exists only when the VPN was running; rollback uses it to find the matching
        // route again.
        val liveRouteSnapshot = if (wasRunning) {
            VpnState.captureRouteSnapshot(appCtx)
        } else null
        var connected: Int? = null
        var fallback: Int? = null
        var sourceFallbackEpoch: Int? = null
        // Records whether this call set connectInProgress, so finally never clears a flag that
        // another connect owns.
        var connectFlagOwned = false
        try {
            // Nothing is active, so there is no route to move and the new scheme is simply
            // announced as applied.
            if (!wasUp && !wasRunning) {
                broadcastScheme(appCtx, toScheme, true)
                return true
            }
            if (!isSafeToSwitch(appCtx, wasUp)) {
                Log.i("RemoteScheme", "Transition cancelled: the user stopped protection")
                return false
            }
            // Checked before the flag is claimed, so an in-flight connect or route selection is
            // left alone.
            if (AuthHelper.connectInProgress || RouteSelector.isSelectionRunning()) {
                Log.w("RemoteScheme", "Transition deferred: another connect is in progress")
                return false
            }
            AuthHelper.connectInProgress = true
            connectFlagOwned = true

            val prefs = appCtx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            val vless = AuthHelper.getVlessUriForServer(appCtx, AuthHelper.selectedServer, false)
            if (!vless.startsWith("vless://")) {
                Log.e("RemoteScheme", "No cached VLESS for assigned scheme $toScheme")
                return false
            }

            var previousRouteEpoch: Int
            if (wasRunning) {
                // A null result means another caller took the route before the stop, so the
                // transition backs off. The returned epoch becomes the pending epoch for the new
                // connect.
                val stoppedEpoch = VpnState.freezeVpnGeneration(sourceRouteEpoch)
                if (stoppedEpoch == null) {
                    Log.w("RemoteScheme", "Transition cancelled: route ownership changed before stop")
                    return false
                }
                previousRouteEpoch = stoppedEpoch
            } else {
                previousRouteEpoch = VpnState.routeEpoch.get()
            }

            // Kept as the last-resort epoch that rollback will check if nothing newer was
            // connected.
            sourceFallbackEpoch = previousRouteEpoch
            try {
                // Short pause between the stop and the reconnect; an interrupt restores the
                // thread's flag and rolls back.
                Thread.sleep(250L)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                rollback(
                    wasRunning, connected, fallback, sourceFallbackEpoch, sourceRouteEpoch,
                    liveRouteSnapshot, wasUp, appCtx, "remote scheme transition interrupted"
                )
                return false
            }
            // Rechecked because the user may have stopped protection during the pause.
            if (!isSafeToSwitch(appCtx, wasUp)) return false
            val bypass = prefs.getBoolean("bypass_russia", false)
            // Any stored mode other than 13, including the default 11, takes the direct
            // connectRoute branch.
            val selectorMode = prefs.getInt("mode", 11) == 13

            var ok: Boolean
            if (!selectorMode) {
                val route = VpnState.connectRoute(appCtx, vless, bypass, pendingEpoch = previousRouteEpoch)
                ok = route.proxyConfirmed
                connected = route.routeEpoch
            } else {
                val route = RouteSelector.selectEntry(appCtx, vless, bypass)
                ok = route.proxyConfirmed
                val selectedEpoch = route.routeEpoch
                connected = selectedEpoch
                // After a failed selection, the selector's epoch, if it returned one, replaces the
                // pending epoch. That epoch is kept as a fallback only when the VPN is not running
                // and the epoch is still owned.
                if (!ok) {
                    if (selectedEpoch != null) previousRouteEpoch = selectedEpoch
                    if (!VpnState.running && VpnState.isRouteOwned(previousRouteEpoch)) {
                        fallback = previousRouteEpoch
                    }
                }
            }

            // If the user stopped during the connect, the new generation is frozen rather than
            // rolled back, so no new route stays active.
            if (!isSafeToSwitch(appCtx, wasUp)) {
                connected?.let { VpnState.freezeVpnGeneration(it) }
                return false
            }
            // On the selector path only, one direct retry is made on the fallback epoch.
            if (!ok && selectorMode) {
                val retryEpoch = fallback
                if (retryEpoch != null && isSafeToSwitch(appCtx, wasUp)) {
                    val retry = VpnState.connectRoute(appCtx, vless, bypass, pendingEpoch = retryEpoch)
                    ok = retry.proxyConfirmed
                    connected = retry.routeEpoch
                }
            }

            val target = connected
            // Success needs a confirmed proxy, an epoch and continued ownership of it. For
            // example, ok true with an epoch already taken by another caller still rolls back and
            // reports failure.
            if (!ok || target == null || !VpnState.isRouteOwned(target)) {
                Log.e("RemoteScheme", "Core restart failed: ${VpnState.coreStatus}")
                rollback(
                    wasRunning, connected, fallback, sourceFallbackEpoch, sourceRouteEpoch,
                    liveRouteSnapshot, wasUp, appCtx, "remote scheme core restart failed"
                )
                broadcastScheme(appCtx, toScheme, false)
                return false
            }
            if (!isSafeToSwitch(appCtx, wasUp)) {
                VpnState.freezeVpnGeneration(target)
                return false
            }

            // The tunnel survived the swap, so the engine is pointed at the new epoch; a rejected
            // handoff rolls back and reports failure.
            if (wasUp && AntiblockVpnService.isTunnelUp) {
                if (
                    !RouteManager.requestEngineChange(
                        context = appCtx,
                        mode = "",
                        detail = "remote scheme transition",
                        restartOnly = false,
                        preferredEpoch = target
                    )
                ) {
                    rollback(
                        wasRunning, connected, fallback, sourceFallbackEpoch, sourceRouteEpoch,
                        liveRouteSnapshot, wasUp, appCtx, "remote scheme handoff was not accepted"
                    )
                    broadcastScheme(appCtx, toScheme, false)
                    return false
                }
            }

            if (wasUp && !AntiblockVpnService.isTunnelUp) {
                Handler(Looper.getMainLooper()).post(TunnelRestartTask(target, wasUp, appCtx))
                // Wait up to 5 s for the tunnel to come back after the transport swap.
                val deadline = System.currentTimeMillis() + 5000L
                // Polls every 100 ms, about 50 times. It returns without rollback when the user
                // has stopped or the target epoch is no longer owned, so a route now held by
                // another owner is not touched.
                while (!AntiblockVpnService.isTunnelUp && System.currentTimeMillis() < deadline) {
                    if (!isSafeToSwitch(appCtx, wasUp) || !VpnState.isRouteOwned(target)) return false
                    try {
                        Thread.sleep(100L)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        rollback(
                            wasRunning, connected, fallback, sourceFallbackEpoch, sourceRouteEpoch,
                            liveRouteSnapshot, wasUp, appCtx, "remote scheme TUN recovery interrupted"
                        )
                        return false
                    }
                }
                // The tunnel is still down after the deadline, so the transition is treated as
                // failed and rolled back.
                if (!AntiblockVpnService.isTunnelUp) {
                    Log.e("RemoteScheme", "TUN did not recover after transport swap")
                    rollback(
                        wasRunning, connected, fallback, sourceFallbackEpoch, sourceRouteEpoch,
                        liveRouteSnapshot, wasUp, appCtx, "remote scheme TUN did not recover"
                    )
                    broadcastScheme(appCtx, toScheme, false)
                    return false
                }
            }

            Log.i("RemoteScheme", "Remote scheme applied: $fromScheme -> $toScheme")
            broadcastScheme(appCtx, toScheme, true)
            return true
        } catch (t: Throwable) {
            Log.e("RemoteScheme", "Remote transition failed", t)
            if (isSafeToSwitch(appCtx, wasUp)) {
                rollback(
                    wasRunning, connected, fallback, sourceFallbackEpoch, sourceRouteEpoch,
                    liveRouteSnapshot, wasUp, appCtx, "remote scheme transition failed"
                )
            } else {
                connected?.let { VpnState.freezeVpnGeneration(it) }
            }
            broadcastScheme(appCtx, toScheme, false)
            return false
        } finally {
            if (connectFlagOwned) {
                AuthHelper.connectInProgress = false
            }
            transitioning.set(false)
        }
    }

    // Returns to the previous route after a failed transition, or fails closed when that is not possible.
    fun rollback(
        wasRunning: Boolean,
        connected: Int?,
        fallback: Int?,
        sourceFallbackEpoch: Int?,
        startupEpoch: Int,
        snapshot: LiveRouteSnapshot?,
        wasUp: Boolean,
        ctx: Context,
        reason: String
    ) {
        // There is nothing to restore if the VPN was not running, and a user stop takes priority
        // over restoring.
        if (!wasRunning || !isSafeToSwitch(ctx, wasUp)) return
        val latest = VpnState.routeEpoch.get()
        // Picks the most specific epoch known: the new connect, then the selector fallback, then
        // the frozen source, then the epoch at start. For example, connected null and fallback 7
        // means ownership of 7 is checked.
        val sourceEpoch = connected ?: fallback ?: sourceFallbackEpoch ?: startupEpoch
        if (!VpnState.isRouteOwned(sourceEpoch)) {
            Log.w("RemoteScheme", "Rollback skipped: route ownership changed")
            return
        }
        // The target is the route that matches the pre-transition snapshot at the latest epoch, or
        // else the latest route when its proxy is confirmed.
        val port = snapshot?.let { VpnState.findRouteForSnapshot(it, latest) }
            ?: VpnState.lookupRoute(latest).takeIf { it.proxyConfirmed }?.routeEpoch
        // With a usable, owned route: if the tunnel is up, a handoff is tried, and if it is down,
        // a restart is tried. Either failure ends in failClosedStop on that epoch. When wasUp is
        // false, nothing more is done.
        if (port != null && VpnState.running && VpnState.isRouteOwned(port)) {
            if (wasUp) {
                if (AntiblockVpnService.isTunnelUp) {
                    if (
                        RouteManager.requestEngineChange(
                            context = ctx,
                            mode = "",
                            detail = "remote scheme rollback",
                            restartOnly = false,
                            preferredEpoch = port
                        )
                    ) {
                        return
                    }
                } else {
                    // runCatching turns a throwing restart into false, which falls through to the
                    // fail-closed stop.
                    val restarted = runCatching { RouteManager.restartTunnel(ctx) }.getOrDefault(false)
                    if (restarted) return
                }
                RouteManager.failClosedStop(
                    preferredEpoch = port,
                    context = ctx,
                    reason = "$reason: rollback handoff rejected"
                )
            }
        } else if (wasUp && AntiblockVpnService.isTunnelUp) {
            // There is no restorable route while the tunnel is up, so a ROUTE_FAILURE is sent to
            // the service for the current owned epoch. Epochs of 0 or below are not sent, and an
            // undispatched intent leads to failClosedStop.
            var dispatched = false
            val current = VpnState.routeEpoch.get()
            if (AntiblockVpnService.isTunnelUp && current > 0 && VpnState.isRouteOwned(current)) {
                val intent = Intent(ctx, AntiblockVpnService::class.java)
                intent.action = "com.zalrotec.freeze.antiblock.ROUTE_FAILURE"
                intent.putExtra("reason", reason)
                intent.putExtra("route_epoch", current)
                dispatched = RouteManager.dispatchServiceIntent(ctx.applicationContext, intent)
            }
            if (!dispatched) {
                RouteManager.failClosedStop(
                    preferredEpoch = current,
                    context = ctx,
                    reason = "$reason: fail-closed dispatch rejected"
                )
            }
        }
    }

    /**
     * False only when the tunnel was up at the start and the user has since stopped protection;
     * with wasUp false it is always true.
     */
    fun isSafeToSwitch(ctx: Context, wasUp: Boolean): Boolean {
        if (wasUp && RouteManager.isUserStopped(ctx)) return false
        return true
    }

    /**
     * The widget refresh and the broadcast are wrapped separately, so a failure in either one
     * neither blocks the other nor escapes. The broadcast is limited to this app's package.
     */
    fun broadcastScheme(ctx: Context, scheme: String, ok: Boolean) {
        try { RouteManager.refreshWidgetsNow(ctx) } catch (_: Throwable) {}
        try {
            ctx.sendBroadcast(
                Intent("com.example.freeze.remote.SCHEME_APPLIED")
                    .setPackage(ctx.packageName)
                    .putExtra("scheme", scheme)
                    .putExtra("ok", ok)
            )
        } catch (_: Throwable) {}
    }
}

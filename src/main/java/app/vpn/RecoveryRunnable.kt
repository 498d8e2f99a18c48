/*
 * Defers VPN recovery work so it runs later on a handler or executor thread. Mode 1 replays a
 * delayed reconnect only if the service still matches the request it was built for. Mode 0 ends a
 * recovery attempt in one of three ways: it retires it if superseded, reports a failure, or
 * restarts the service on a newer ready route. Each constructor fills only its own mode's fields
 * and sets the rest to null, so run reads only the fields that match mode.
 */
package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.RecoveryState
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Runs either a scheduled recovery attempt (mode 0) or a delayed reconnect (mode 1).
 */
internal class RecoveryRunnable : Runnable {
    /**
     * Set to 0 by the recovery constructor and 1 by the reconnect constructor; run branches on it.
     */
    private val mode: Int
    private val service: AntiblockVpnService
    private val routeId: Int
    private val key: String?
    private val reason: String?
    private val extra: String?
    private val holder: Ref.ObjectRef<Any?>?
    private val detail: Ref.IntRef?
    private val kind: AntiblockVpnService.RecoveryKind?

    constructor(
        service: AntiblockVpnService,
        key: String,
        routeId: Int,
        reason: String,
        extra: String?
    ) {
        this.mode = 1
        this.service = service
        this.key = key
        this.routeId = routeId
        this.reason = reason
        this.extra = extra
        this.holder = null
        this.detail = null
        this.kind = null
    }

    constructor(
        service: AntiblockVpnService,
        routeId: Int,
        holder: Ref.ObjectRef<Any?>,
        detail: Ref.IntRef,
        kind: AntiblockVpnService.RecoveryKind
    ) {
        this.mode = 0
        this.service = service
        this.routeId = routeId
        this.holder = holder
        this.detail = detail
        this.kind = kind
        this.key = null
        this.reason = null
        this.extra = null
    }

    override fun run() {
        when (mode) {
            0 -> {
                // These !! assertions hold because mode 0 is set only by the constructor that
                // supplies all three values.
                val holder = holder!!
                val detail = detail!!
                val kind = kind!!
                // A newer recovery has replaced this one, so it only closes its state and does
                // nothing else.
                if (!service.isRecoveryCurrent(routeId)) {
                    service.finishRecovery(holder.element as RecoveryState, false)
                } else {
                    // The route captured at scheduling time is still current, so the failure
                    // belongs to this route and is reported as is.
                    if (VpnState.isRouteCurrent(detail.element)) {
                        service.reportRecoveryFailure("run recovery $kind failed", detail.element, "\u274c VPN recovery failed")
                    } else {
                        val generation = VpnState.routeGeneration
                        // The route changed while this recovery waited; if the newest generation
                        // is ready, the service adopts it and restarts instead of reporting a
                        // failure.
                        if (AntiblockVpnService.isRouteReady(generation.get())) {
                            service.activeRouteId = generation.get()
                            val kindName = kind.name.lowercase(Locale.ROOT)
                            AntiblockVpnService.restart(service, "route changed during $kindName recovery")
                        } else {
                            service.reportRecoveryFailure(
                                "run recovery $kind failed while route changed",
                                detail.element,
                                "\u274c VPN recovery failed"
                            )
                        }
                    }
                    // Every path through mode 0 finishes the recovery state with false.
                    service.finishRecovery(holder.element as RecoveryState, false)
                }
            }
            else -> {
                val key = key!!
                val reason = reason!!
                // The reconnect fires only if the service still runs, no newer pending key has
                // replaced this one, and routeId is both the active and the current route;
                // otherwise it is dropped without a trace.
                if (AntiblockVpnService.running && service.pendingKey == key &&
                    service.activeRouteId == routeId && VpnState.isRouteCurrent(routeId)
                ) {
                    // The request is rebuilt from the stored route, key and extra, and the reason
                    // gets the prefix "delayed".
                    AntiblockVpnService.reconnect(
                        service,
                        "delayed $reason",
                        routeId,
                        ReconnectRequest(routeId, key, extra, true),
                        2
                    )
                }
            }
        }
    }
}

/*
 * Reloads or restores the Xray route for one service lane off the main thread and reports the
 * outcome. Mode 0 only checks state, logs, or reports SKIPPED to SiteTimeoutBypass. Mode 1
 * restores the last route when siteTimeout is set, waits for the local SOCKS port, and posts a
 * RouteCompleteTask to the main handler. Shared route state is read and changed only under the
 * VpnState lock or its sentinel.
 */
package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

internal class RouteReloadTask private constructor(
    private val state: Int,
    private val service: AntiblockVpnService,
    private val lane: Int,
    private val siteTimeout: Boolean,
    private val epoch: Int,
    private val reason: String
) : Runnable {

    /**
     * Which constructor is called picks the mode. Putting the Boolean first selects the restore
     * path (state 1), and putting the service first selects the check path (state 0).
     */
    constructor(
        siteTimeout: Boolean,
        service: AntiblockVpnService,
        lane: Int,
        epoch: Int,
        reason: String
    ) : this(1, service, lane, siteTimeout, epoch, reason)

    constructor(
        service: AntiblockVpnService,
        lane: Int,
        siteTimeout: Boolean,
        epoch: Int,
        reason: String
    ) : this(0, service, lane, siteTimeout, epoch, reason)

    override fun run() {
        if (state == 0) {
            // A downed tunnel or an older lane generation ends the task at once, but a
            // site-timeout caller still receives SKIPPED.
            if (!AntiblockVpnService.tunnelUp || !service.isCurrentGeneration(lane)) {
                if (siteTimeout) {
                    SiteTimeoutBypass.onApplyResult(ApplyResult2.SKIPPED)
                }
                return
            }

            if (siteTimeout) {
                // The live-route check runs under the state lock; the reload is reported as skipped either way.
                synchronized(VpnState) {
                    if (VpnState.routeActive && VpnState.restorePending) {
                        VpnState.hasLiveRoute()
                    }
                }
                SiteTimeoutBypass.onApplyResult(ApplyResult2.SKIPPED)
                service.log(
                    "SITE_TIMEOUT_RELOAD skipped epoch=${VpnState.epoch.get()} " +
                        "[APK-SITE-TIMEOUT-DNS-RACE-V1|20261103-APK-WEB-SITES-EXITDOWN-V1]"
                )
                return
            }

            val applied: Boolean? = synchronized(VpnState) {
                // applied is null when the epoch is not stale and false when it is, so the log
                // below prints ok=null or ok=false.
                if (!VpnState.isStale(epoch)) {
                    return@synchronized null
                }

                synchronized(VpnState) {
                    VpnState.pendingCount.incrementAndGet()
                    VpnState.pendingCount.decrementAndGet()
                }
                false
            }

            service.log("LANE_RELOAD $reason ok=$applied epoch=${VpnState.epoch.get()}")
            return
        }

        val currentEpoch = epoch
        // Without siteTimeout nothing is restored and loaded is true. A stale lane or a user stop
        // gives false before any state is touched.
        val loaded = if (!siteTimeout) {
            true
        } else if (!service.isCurrentGeneration(lane) || RouteManager.isUserStopped(service)) {
            false
        } else {
            try {
                synchronized(VpnState.sentinel) {
                    VpnState.restorePending = true
                }
                // restorePending is raised before the recheck. If the lane or the stop state
                // changed in the meantime, the flag is cleared only when no route is active and
                // the epoch still equals the one given to this task, so a newer route's pending
                // flag is left alone.
                if (!service.isCurrentGeneration(lane) || RouteManager.isUserStopped(service)) {
                    synchronized(VpnState) {
                        synchronized(VpnState.sentinel) {
                            if (!VpnState.routeActive && VpnState.epoch.get() == currentEpoch) {
                                VpnState.restorePending = false
                            }
                        }
                        false
                    }
                } else {
                    VpnState.restoreRoute(service.applicationContext)
                }
            } catch (e: Throwable) {
                // Any throwable from the restore is logged and treated as not loaded.
                service.logError("restore last Xray route", e)
                false
            }
        }

        // After a load, the current VpnState epoch is used instead of the one passed in. For
        // example, if the task was built with 4 and VpnState now holds 5, the completion reports
        // 5.
        val restoredEpoch = if (loaded) VpnState.epoch.get() else currentEpoch
        // isRouteLive is checked both before and after awaitLocalSocks, so a route that stops
        // being live during the wait is reported as not live; an epoch of 0 or less never counts.
        val routeLive = loaded &&
            restoredEpoch > 0 &&
            service.isCurrentGeneration(lane) &&
            AntiblockVpnService.isRouteLive(restoredEpoch) &&
            service.awaitLocalSocks(reason) &&
            AntiblockVpnService.isRouteLive(restoredEpoch)

        // The completion is posted to the main thread in every restore-path case, including when
        // loaded is false.
        service.mainHandler.post(
            RouteCompleteTask(
                service,
                lane,
                restoredEpoch,
                routeLive,
                reason,
                siteTimeout
            )
        )
    }
}

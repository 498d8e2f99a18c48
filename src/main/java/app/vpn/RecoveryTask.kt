/*
 * Runs one of three background jobs for the VPN service, chosen by mode. Mode 1 waits briefly,
 * then probes a few Telegram warmup endpoints. Any mode other than 0 or 1 touches the site-timeout
 * tick guard. Mode 0 decides under stateLock whether the pending recovery may run. An approved
 * decision moves from pendingRecovery to activeRecovery with routeSwitching set, then runs on the
 * service worker. On completion the lock is taken again to clear it, reschedule a newer pending
 * decision or, when idle, possibly resume the passive route.
 */
package app.vpn

import android.os.SystemClock
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.AntiblockVpnService.RecoveryKind
import com.zalrotec.freeze.remote.RecoveryDecision

class RecoveryTask(
    private val service: AntiblockVpnService,
    private val mode: Int,
) : java.lang.Runnable {
    override fun run() {
        val service = service
        when (mode) {
            // Mode 0 runs the recovery pass below.
            0 -> Unit
            1 -> {
                try {
                    // An interrupt during this pause ends the task without probing or logging.
                    Thread.sleep(250L)
                } catch (e: InterruptedException) {
                    return
                }
                if (AntiblockVpnService.tunnelUp) {
                    // Probes at most three endpoints; stops after two successes or 2.5 s.
                    val targets: List<Pair<String, Int>> =
                        AntiblockVpnService.telegramWarmupTargets().take(3)
                    val startedAt = System.currentTimeMillis()
                    var ok = 0
                    for ((host, port) in targets) {
                        // && binds tighter than ||, and ok is incremented only after a successful
                        // connect. A failed connect moves on to the next target, and the second
                        // success breaks the loop.
                        if (!AntiblockVpnService.tunnelUp ||
                            System.currentTimeMillis() - startedAt > 2500L ||
                            service.warmupConnect(host, port, 900) && ++ok >= 2
                        ) {
                            break
                        }
                    }
                    val elapsedMs = System.currentTimeMillis() - startedAt
                    service.log("[WARMUP] Telegram bounded warmup: ok=$ok/${targets.size}, ${elapsedMs}ms")
                }
                return
            }
            else -> {
                if (AntiblockVpnService.tunnelUp) {
                    try {
                        val appContext = service.applicationContext
                        // Claims and immediately releases the site-timeout tick guard.
                        val guard = ProbeState.tickGuard
                        if (guard.compareAndSet(false, true)) {
                            guard.set(false)
                        }
                    } catch (e: Exception) {
                        service.log("site-timeout tick: ${e.javaClass.simpleName}")
                    }
                }
                return
            }
        }
        // The decision is made under the lock but executed outside it, so executeRecovery never
        // runs while this task holds stateLock.
        var task: RecoveryDecision? = null
        synchronized(service.stateLock) {
            // This reference is cleared on every path through the block, including each early
            // return.
            service.warmupTask = null
            if (!AntiblockVpnService.tunnelUp) {
                service.pendingRecovery = null
                AntiblockVpnService.recoveryState = "stopped"
                return
            }
            // While another recovery owns the route, the check is repeated after 750 ms instead of
            // running concurrently.
            if (service.activeRecovery != null || service.routeSwitching) {
                AntiblockVpnService.recoveryState = "waiting for active recovery"
                service.scheduleRecovery(750)
                return
            }
            val decision = service.pendingRecovery
            if (decision == null) {
                AntiblockVpnService.recoveryState = "idle"
                return
            }
            // A decision is stale when the route generation or epoch moved after it was queued.
            // Stale decisions are discarded, not retried.
            if (decision.generation != service.routeGeneration.get() ||
                service.routeEpoch != decision.epoch ||
                !VpnState.isEpochCurrent(decision.epoch)
            ) {
                service.pendingRecovery = null
                AntiblockVpnService.recoveryState = "dropped stale recovery@${decision.epoch}"
                service.log("Recovery dropped: stale id=${decision.id} epoch=${decision.epoch}")
                return
            }
            // A decision that is not yet due is rescheduled for the remaining time. For example, a
            // deadline of 5000 at clock 4200 waits 800 ms.
            val waitMs = decision.deadlineMs - SystemClock.elapsedRealtime()
            if (waitMs > 0L) {
                service.scheduleRecovery(waitMs)
                return
            }
            if (RouteSelector.isSelectionRunning()) {
                AntiblockVpnService.recoveryState = "waiting for whitelist selection"
                service.log("Recovery deferred — whitelist selection is busy")
                // The decision stays pending, with its deadline 1500 ms ahead to match the retry
                // delay.
                service.pendingRecovery = decision.copy(deadline = SystemClock.elapsedRealtime() + 1500L)
                service.scheduleRecovery(1500L)
                return
            }
            // A TUN rebind whose epoch's route is not live is dropped rather than deferred.
            if (decision.kind == RecoveryKind.TUN_REBIND && !AntiblockVpnService.isRouteLive(decision.epoch)) {
                service.pendingRecovery = null
                AntiblockVpnService.recoveryState = "dropped unready TUN recovery@${decision.epoch}"
                return
            }
            // Clearing pending and setting activeRecovery and routeSwitching before leaving the
            // lock makes any concurrent run take the waiting branch above.
            task = decision
            service.pendingRecovery = null
            service.activeRecovery = decision
            service.routeSwitching = true
            AntiblockVpnService.recoveryState =
                "running ${task!!.kind.name.lowercase()}@${task!!.epoch}: ${task!!.detail.take(120)}"
        }
        // The finally block runs even if executeRecovery throws, so activeRecovery is cleared
        // after every execution.
        service.worker.execute {
            try {
                service.executeRecovery(task!!)
            } finally {
                val completion = task!!
                var restoreWarpAfterPreserve = false
                var skipPassiveResume = false
                var shouldRescan = false
                synchronized(service.stateLock) {
                    service.activeRecovery = null
                    // A new decision may have been queued while this one ran, and idle is sampled
                    // once here for the checks below.
                    val idle = service.pendingRecovery == null
                    // Failover kinds leave the switch flag set. Other kinds clear it only when
                    // nothing is pending. With activeRecovery cleared, neither holds the next pass.
                    val keepSwitching = completion.kind == RecoveryKind.ACTIVE_FAILOVER ||
                        completion.kind == RecoveryKind.PASSIVE_FAILOVER
                    if (!keepSwitching) {
                        service.routeSwitching = !idle
                    }
                    if (!idle && service.pendingRecovery != null) {
                        val nextDelay = (service.pendingRecovery!!.deadlineMs - SystemClock.elapsedRealtime())
                            .coerceAtLeast(0L)
                        service.scheduleRecovery(nextDelay)
                    } else if (idle && service.passiveResumeAfterQuota && service.pendingRecovery == null) {
                        // A generation mismatch or a still-failing quota check leaves
                        // passiveResumeAfterQuota set for a later completion. Only a changed
                        // target clears it.
                        if (service.routeGeneration.get() != completion.generation || !VpnState.isEpochCurrent(completion.epoch)) {
                            service.log("Passive-v1 quota resume deferred — generation mismatch")
                        } else if (service.activeProxyProviderId != VpnState.routeKey(completion.epoch)) {
                            service.passiveResumeAfterQuota = false
                            service.log("Passive-v1 quota resume dropped — target changed")
                        } else if (PassiveReconnectManager.isQuotaExhaustedError(AntiblockVpnService.lastError)) {
                            service.log("Passive-v1 quota resume dropped — quota still rejects")
                        } else {
                            service.passiveResumeAfterQuota = false
                            restoreWarpAfterPreserve = service.warpResumeAfterPreserve
                            service.warpResumeAfterPreserve = false
                            // A positive suppression counter skips this resume and is decremented
                            // once. For example, a count of 2 makes the next two eligible
                            // completions skip.
                            skipPassiveResume = service.suppressPassiveAutoResumeRemaining > 0
                            shouldRescan = !skipPassiveResume
                            if (service.suppressPassiveAutoResumeRemaining > 0) {
                                service.suppressPassiveAutoResumeRemaining--
                            }
                        }
                    }
                    if (!idle && service.pendingRecovery != null) {
                        val nextDelay = (service.pendingRecovery!!.deadlineMs - SystemClock.elapsedRealtime())
                            .coerceAtLeast(0L)
                        service.scheduleRecovery(nextDelay)
                    }
                }
                // These follow-up actions run after the lock is released, using values captured
                // inside it.
                if (restoreWarpAfterPreserve) {
                    service.setFlowBindOverride("")
                    service.log("[FLOW-BIND] WARP-after-VPS suspension ended")
                }
                if (skipPassiveResume) {
                    service.log("Passive-v1 quota resume skipped — manual user override (${service.suppressPassiveAutoResumeRemaining} left)")
                } else if (shouldRescan) {
                    service.attemptPassiveResume()
                }
            }
        }
    }
}

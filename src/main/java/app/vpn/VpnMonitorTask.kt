/*
 * Runnable with two jobs chosen by mode. Mode 0 rechecks whether the device has a LAN or hotspot
 * address. When the result differs from the last seen alias, it asks the VPN service to
 * reconfigure, unless a recovery is pending or active for the current generation. Any other mode
 * runs the prewarm monitor loop: while the monitor generation still matches, it derives a poll
 * delay from health and backoff state, sleeps in chunks, may start a whitelist maintenance thread,
 * then runs a tick under tickLock. Both modes read and write shared static state on
 * AntiblockVpnService and PrewarmController.
 */
package app.vpn

import app.vpn.WarmTask as WhitelistMaintainTask

import android.content.Context
import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Fields mean different things per mode. In mode 0, target is the service, flag selects the
 * monitor's observed alias as baseline, and payload is the reason text. Otherwise, target is the
 * RouteDecision, flag picks the first delay, and payload is the Context.
 */
class VpnMonitorTask(
    private val target: Any,
    private val generation: Int,
    private val flag: Boolean,
    private val payload: Any,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val service = target as AntiblockVpnService
                val gen = generation
                val flagValue = flag
                val reason = payload as String
                // A stale task does nothing: its generation must still be current and the service
                // must be running.
                if (service.isGenerationCurrent(gen) && AntiblockVpnService.isRunning) {
                    // Without a tun interface the recheck is dropped.
                    if (service.tunInterface == null) return
                    val actual = try {
                        // A failing address check is logged and ends this run without
                        // reconfiguring.
                        AntiblockUtils.hasLanOrHotspotAddress(service)
                    } catch (e: Exception) {
                        service.logError("Telegram LAN alias recheck", e)
                        return
                    }

                    // A recovery for the current generation is pending or still active:
                    // the alias change is only logged and left to it.
                    val pendingTelegramEffectiveChange = synchronized(service.recoveryLock) {
                        val current = service.recoveryGeneration.get()
                        val pending = service.pendingRecovery
                        // A pending recovery counts only if it belongs to the current generation;
                        // otherwise an active recovery counts when both its generation and engine
                        // epoch match.
                        if (pending == null || pending.generation != current) {
                            val active = service.activeRecovery
                            active != null && active.generation == current &&
                                active.engineEpoch == VpnState.engineEpoch.get()
                        } else {
                            true
                        }
                    }
                    val currentAlias = AntiblockVpnService.telegramLanAlias
                    val previousMonitorObservation = service.observedLanAlias
                    // With flag set and an observation present, the baseline is the monitor's
                    // observed alias, else the alias routing uses. Example: flag=true,
                    // observed=false, current=true, actual=false gives no reconfigure, and with
                    // nothing pending the branch below stays silent too.
                    val previousRoutingObservation =
                        if (flagValue && previousMonitorObservation != null) previousMonitorObservation else currentAlias

                    if (actual != previousRoutingObservation && !pendingTelegramEffectiveChange) {
                        service.log("Telegram LAN alias " + AntiblockVpnService.telegramLanAlias + "→" + actual + " (" + reason + ") [APK-TG-LAN-ALIAS-CELL-V2]")
                        AntiblockVpnService.requestReconfigure(service, "telegram-lan-alias " + AntiblockVpnService.telegramLanAlias + "→" + actual + " " + reason)
                    } else if (actual != AntiblockVpnService.telegramLanAlias && pendingTelegramEffectiveChange) {
                        service.log("Telegram LAN alias recheck deferred until recovery completes (" + reason + ") [APK-TG-ALIAS-RECOVERY-COALESCE-V1]")
                    }
                }
            }
            else -> {
                val decision = target as RouteDecision
                val gen = generation
                val flagValue = flag
                val context = payload as Context
                val stateLabel = if (decision == RouteDecision.BYPASS) "мониторинг включён (обход, лёгкий health-check)" else "мониторинг включён (DIRECT, лёгкий health-check)"
                PrewarmController.log(stateLabel)
                // first selects the short startup delay; firstTick makes runFirstTick run once
                // before the first regular tick.
                var first = true
                var firstTick = true
                // The loop exits once the monitor stops or a newer generation starts, so a
                // superseded loop ends at its next check.
                while (PrewarmController.monitorRunning && PrewarmController.monitorGeneration.get() == gen) {
                    // The first pass skips health checks: it waits 600 ms when flag is false and
                    // 1100 ms when it is set.
                    val delay = if (first && !flagValue) {
                        600L
                    } else if (first) {
                        1100L
                    } else {
                        val previousPoll = PrewarmController.pollIntervalMs
                        val interactive = PrewarmController.isInteractive(context)
                        val idle = !interactive
                        val now = System.currentTimeMillis()
                        // The health check only runs while nothing else is already in progress.
                        val failing = if (PrewarmController.failCount > 0 ||
                            System.currentTimeMillis() < PrewarmController.graceUntil ||
                            System.currentTimeMillis() < PrewarmController.fastPollUntil ||
                            PrewarmController.switchInProgress ||
                            PrewarmController.reselecting || PrewarmController.hunting || PrewarmController.prewarming ||
                            PrewarmController.isRecoveryPending() || PrewarmController.isManualOverrideActive()
                        ) {
                            // Busy or already-failing states count as healthy here, so they reset
                            // backoff rather than advance it.
                            false
                        } else {
                            try {
                                !HealthChecker.isHealthy()
                            } catch (e: Exception) {
                                // A check that throws counts as failing.
                                true
                            }
                        }
                        var poll = 3200L
                        if (!failing) {
                            PrewarmController.backoffStep = 0
                            PrewarmController.backoffHits = 0
                            PrewarmController.failingSince = 0L
                            // Healthy with no failures and no fast-poll window: poll every 3.2 s,
                            // or every 12 s in bypass mode.
                            if (PrewarmController.failCount <= 0 && now >= PrewarmController.fastPollUntil) {
                                if (PrewarmController.routeMode == RouteDecision.BYPASS) {
                                    poll = 12000L
                                }
                            } else {
                                // Otherwise poll fast: 450 ms while failCount > 0, else fastPollMs
                                // clamped to 450–800 ms; for example, fastPollMs 300 gives 450.
                                poll = (if (PrewarmController.failCount > 0) 450L else PrewarmController.fastPollMs).coerceIn(450L, 800L)
                            }
                            PrewarmController.reportPollInterval(previousPoll, poll, 0, idle, 1)
                            PrewarmController.pollIntervalMs = poll
                        } else {
                            // failingSince marks the start of a failure streak; the healthy branch
                            // resets it to 0.
                            if (PrewarmController.failingSince <= 0L) {
                                PrewarmController.failingSince = now
                            }
                            val failingFor = now - PrewarmController.failingSince
                            // A non-interactive failure lasting 5 minutes or more raises the
                            // bypass cap from 20 s to 25 s.
                            val longFailure = !interactive && failingFor >= 300000L
                            // Inside the backoffResetUntil window, backoff stays at step 0 and
                            // hits never accumulate.
                            val holdBackoff = now < PrewarmController.backoffResetUntil
                            if (holdBackoff) {
                                PrewarmController.backoffStep = 0
                                PrewarmController.backoffHits = 0
                            }
                            val steps = PrewarmController.backoffSteps
                            // The step is clamped into the table's index range.
                            val step = PrewarmController.backoffStep.coerceIn(0, steps.size - 1)
                            var stepDelay = steps[step]
                            var cap = 20000L
                            val bypassCap = if (longFailure) 25000L else 20000L
                            // When not interactive at step 0, the delay is quadrupled, unless
                            // backoff is held.
                            val multiplier = if (!interactive && step == 0 && !holdBackoff) 4 else 1
                            val currentMode = PrewarmController.routeMode
                            if (currentMode == RouteDecision.BYPASS) {
                                // Bypass polls on a 12 s base instead of 3.2 s.
                                stepDelay = (stepDelay * 12000.0 / 3200.0).toLong()
                                if (stepDelay < 12000L) {
                                    stepDelay = 12000L
                                }
                                // Non-interactive step 0 in bypass gives 4 × 12000 = 48000, which
                                // is cut to the bypass cap.
                                if (step == 0 && multiplier > 1) {
                                    stepDelay = multiplier * 12000L
                                    if (stepDelay > bypassCap) {
                                        stepDelay = bypassCap
                                    }
                                } else if (stepDelay > bypassCap) {
                                    stepDelay = bypassCap
                                }
                            } else if (step == 0 && multiplier > 1) {
                                // In direct mode, non-interactive step 0 gives 4 × 3200 = 12800,
                                // under the 20 s limit.
                                stepDelay = multiplier * 3200L
                                if (stepDelay > 20000L) {
                                    stepDelay = 20000L
                                }
                            } else if (stepDelay > 20000L) {
                                stepDelay = 20000L
                            }
                            if (PrewarmController.routeMode == RouteDecision.BYPASS) {
                                cap = bypassCap
                            }
                            // Poll never exceeds 20 s, or 25 s during a long bypass failure.
                            poll = if (stepDelay > cap) cap else stepDelay
                            // Three hits on one backoff step move to the next one.
                            if (!holdBackoff && ++PrewarmController.backoffHits >= 3 && PrewarmController.backoffStep < steps.size - 1) {
                                PrewarmController.backoffStep++
                                PrewarmController.backoffHits = 0
                            }
                            PrewarmController.reportPollInterval(previousPoll, poll, PrewarmController.backoffHits, idle, multiplier)
                            PrewarmController.pollIntervalMs = poll
                        }
                        // The chosen poll becomes the delay, and pollIntervalMs keeps it for the
                        // next pass and the WATCH log.
                        poll
                    }
                    // Negative delays are treated as zero.
                    val waitUntil = System.currentTimeMillis() + if (delay < 0L) 0L else delay
                    val fastPollMark = PrewarmController.fastPollUntil
                    // Sleep in short chunks; a newly set fast-poll window wakes the loop early.
                    while (PrewarmController.monitorRunning && PrewarmController.monitorGeneration.get() == gen) {
                        val now = System.currentTimeMillis()
                        if (now >= waitUntil || PrewarmController.fastPollUntil != fastPollMark && PrewarmController.fastPollUntil > now) {
                            break
                        }
                        val remaining = waitUntil - now
                        // Sleeping in 400 ms chunks bounds how long a stop, a generation change or
                        // a new fast-poll window goes unnoticed.
                        val chunk = if (remaining > 400L) 400L else remaining
                        if (chunk <= 0L) break
                        try {
                            Thread.sleep(chunk)
                        } catch (e: InterruptedException) {
                            // Restores the interrupt flag and stops waiting.
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                    // Rechecks after sleeping, so a stopped or replaced monitor does no further
                    // work.
                    if (!PrewarmController.monitorRunning || PrewarmController.monitorGeneration.get() != gen) break
                    val now = System.currentTimeMillis()
                    val network = AntiblockUtils.getNetworkState(context)
                    // Wi-Fi, Ethernet or any unmetered network counts as allowed.
                    val allowed = (network.type == "wifi" || network.type == "eth") || network.unmetered
                    // Prefetch needs no manual override and a connected network that is validated
                    // or allowed; it runs only on allowed or cellular networks. For example, a
                    // connected but unvalidated cellular network is not eligible.
                    val eligible = !PrewarmController.isManualOverrideActive() && network.connected &&
                        (network.validated || allowed) && (allowed || network.type == "cell")
                    // A failing refresh check counts as not due.
                    val refreshDue = try {
                        ParserUtils.needsWhitelistRefresh(context)
                    } catch (e: Exception) {
                        false
                    }
                    // Allowed networks use pool size 15, others 10. A due refresh shortens the
                    // interval to 5 min; otherwise it is 15 min on allowed networks and 10 min on
                    // others.
                    val poolSize = if (allowed) 15 else 10
                    val interval = if (refreshDue) 300000L else if (allowed) 900000L else 600000L
                    // Logs the reason before the real start check; skip_busy is reported only when
                    // both network and interval would allow a start.
                    ParserUtils.logAutoDecision(
                        "AUTO",
                        if (!eligible) "skip_network"
                        else if (now - PrewarmController.lastWhitelistPrefetchAt <= interval) "skip_interval"
                        else if (PrewarmController.whitelistPrefetchBusy.get()) "skip_busy" else "eligible",
                        now - PrewarmController.lastWhitelistPrefetchAt, network.type, interval
                    )
                    // compareAndSet claims the busy flag, so only one prefetch starts while it is
                    // set.
                    if (now - PrewarmController.lastWhitelistPrefetchAt > interval && eligible &&
                        PrewarmController.whitelistPrefetchBusy.compareAndSet(false, true)
                    ) {
                        ParserUtils.logAutoDecision("AUTO", "start", now - PrewarmController.lastWhitelistPrefetchAt, network.type, interval)
                        // The timestamp is taken before the thread starts and is also written to
                        // preferences; a failed write is ignored.
                        PrewarmController.lastWhitelistPrefetchAt = now
                        try {
                            context.getSharedPreferences("antiblock", 0).edit()
                                .putLong("whitelist_prefetch_at", now).apply()
                        } catch (e: Exception) {
                        }
                        val thread = Thread(WhitelistMaintainTask(allowed, context, refreshDue, poolSize, 1))
                        // A daemon thread does not keep the JVM alive on exit.
                        thread.isDaemon = true
                        thread.name = "wl-maintain-pool"
                        thread.start()
                    }
                    try {
                        // tickCount and lastTickAt are updated before taking tickLock, so the
                        // logged pause measures time between tick starts.
                        PrewarmController.tickCount += 1L
                        val tickAt = System.currentTimeMillis()
                        val previousTickAt = PrewarmController.lastTickAt
                        PrewarmController.lastTickAt = tickAt
                        val lockRequestedAt = System.currentTimeMillis()
                        synchronized(PrewarmController.tickLock) {
                            val waited = System.currentTimeMillis() - lockRequestedAt
                            // A wait of 5 s or more on tickLock is logged as blocked by a long
                            // operation.
                            if (waited >= 5000L) {
                                PrewarmController.log("WATCH: тик ждал tickLock " + waited / 1000 + "с — шла длинная операция (ручной перевыбор / охота)")
                            }
                            // At most one status line per minute.
                            if (tickAt - PrewarmController.lastWatchLogAt >= 60000L) {
                                PrewarmController.lastWatchLogAt = tickAt
                                // Pause is in whole seconds since the previous tick, and 0 on the
                                // first one.
                                val pause = if (previousTickAt > 0L) (tickAt - previousTickAt) / 1000 else 0L
                                val count = PrewarmController.tickCount
                                val currentMode = PrewarmController.routeMode
                                val fails = PrewarmController.failCount
                                val poll = PrewarmController.pollIntervalMs
                                val engine = if (VpnState.engineRunning) "up" else "down"
                                val vpn = if (AntiblockVpnService.isRunning) "up" else "down"
                                PrewarmController.log(
                                    "WATCH: тик #" + count + " mode=" + currentMode + " fail=" + fails +
                                        " poll=" + poll + "мс пауза=" + pause + "с engine=" + engine + " vpn=" + vpn
                                )
                            }
                            if (firstTick) {
                                firstTick = false
                                // Runs once per loop, before the first regular tick, while holding
                                // tickLock.
                                PrewarmController.runFirstTick(context, gen)
                            }
                            // The generation is checked again under the lock, since runFirstTick
                            // or a long lock wait may have overlapped a stop.
                            if (PrewarmController.monitorRunning && PrewarmController.monitorGeneration.get() == gen) {
                                PrewarmController.tick(context, gen)
                            }
                        }
                    } catch (e: Exception) {
                        // Tick errors are logged by class name only, and the loop keeps running.
                        PrewarmController.log("ошибка тика: " + e.javaClass.simpleName)
                    }
                    // From the second pass on, delays come from health and backoff.
                    first = false
                }
                // Reached only after the loop ends because the monitor stopped or was superseded.
                PrewarmController.statusListener("Auto: мониторинг остановлен")
            }
        }
    }
}

package app.vpn

import android.os.SystemClock
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.AntiblockVpnService.RecoveryKind

/**
 * Mode 0 runs the queued recovery of the service: a TUN rebind rebuilds the TUN for the live
 * route, a full restart brings the core up again and rebuilds the TUN for its new epoch. Mode 1
 * warms the Telegram endpoints through the local SOCKS port.
 */
class ServiceTask(private val service: AntiblockVpnService, private val mode: Int) : Runnable {

    override fun run() {
        if (mode == 1) {
            warmup()
            return
        }
        val task = synchronized(service.stateLock) {
            service.warmupTask = null
            if (!AntiblockVpnService.tunnelRunning) {
                service.pendingRecovery = null
                return
            }
            if (service.activeRecovery != null || service.tunBusy) {
                service.scheduleWarmup(750L)
                return
            }
            val pending = service.pendingRecovery ?: return
            if (!service.isCurrentGeneration(pending.generation) || service.routeEpoch != pending.epoch ||
                !VpnState.isEpochLive(pending.epoch)
            ) {
                service.pendingRecovery = null
                AntiblockVpnService.engineState = "dropped stale recovery@" + pending.epoch
                return
            }
            val waitMs = pending.deadline - SystemClock.elapsedRealtime()
            if (waitMs > 0L) {
                service.scheduleWarmup(waitMs)
                return
            }
            service.pendingRecovery = null
            service.activeRecovery = pending
            service.tunBusy = true
            AntiblockVpnService.engineState = "running " + pending.kind.name.lowercase() + "@" + pending.epoch
            pending
        }
        service.worker.execute {
            var ok = false
            try {
                var epoch = task.epoch
                if (task.kind == RecoveryKind.FULL_RESTART && VpnState.restartEngine(service.applicationContext)) {
                    epoch = VpnState.routeEpoch.get()
                    service.routeEpoch = epoch
                }
                service.restartTunnel(task.generation, epoch)
                ok = AntiblockVpnService.tunnelRunning && VpnState.isEpochLive(epoch)
            } finally {
                service.finishRecovery(task, ok)
            }
        }
    }

    /** Connects to at most three Telegram endpoints through SOCKS, stopping after two or 2.5 s. */
    private fun warmup() {
        try {
            Thread.sleep(250L)
        } catch (_: InterruptedException) {
            return
        }
        if (!AntiblockVpnService.tunnelRunning) return
        val targets = AntiblockVpnService.warmupTargets().filter { it.first.isNotEmpty() }.take(3)
        val startedAt = System.currentTimeMillis()
        var ok = 0
        for ((host, port) in targets) {
            if (!AntiblockVpnService.tunnelRunning || System.currentTimeMillis() - startedAt > 2500L) break
            if (service.probeSocks5Proxy(host, port, 900) && ++ok >= 2) break
        }
        service.log("[WARMUP] Telegram bounded warmup: ok=$ok/${targets.size}, ${System.currentTimeMillis() - startedAt}ms")
    }
}

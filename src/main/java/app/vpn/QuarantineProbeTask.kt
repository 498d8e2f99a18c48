/*
 * Probes a batch of entry hosts on a worker thread and puts hosts into a 10-minute quarantine only
 * when failures look isolated rather than network-wide. Each host is tried by direct connect, then
 * through the exit, and only hosts with a deterministic failure reason are collected. Failures are
 * stamped into a shared 2-second window under quarantineLock; a single-host batch or a storm leads
 * to a settle instead of quarantine. Lane stop, generation and network key are rechecked
 * throughout, and quarantineProbeRunning is cleared on every exit path.
 */
package app.vpn

import android.content.Context
import java.util.Locale

internal class QuarantineProbeTask(
    private val hosts: List<String>,
    private val guard: LaneState,
    private val generation: Int,
    private val networkKeyAtStart: String,
    private val context: Context,
    private val routeKind: ChainMode,
    private val targetExitUri: String,
) : Runnable {
    override fun run() {
        var quarantined = 0
        try {
            // The loop is bounded to 8 seconds; hosts not reached by then are neither probed nor
            // quarantined.
            val deadline = System.currentTimeMillis() + 8_000L
            val failHosts = ArrayList<Pair<String, String>>(hosts.size)
            for (host in hosts) {
                if (System.currentTimeMillis() >= deadline) break
                // Stops early if the lane stopped, a newer generation began or the network key
                // changed since the task was built.
                if (VpnService.isLaneStopped(guard) || !VpnService.isCurrentGeneration(generation) || VpnService.currentNetworkKey != networkKeyAtStart) break
                if (VpnService.measureConnectMs(context, host, routeKind) > 0) continue
                if (VpnService.probeViaExit(4, 0L, context, host, targetExitUri)) continue
                // A host that fails both probes but has no deterministic reason is skipped and not
                // counted as a failure.
                val det = VpnService.deterministicFailure(host) ?: continue
                failHosts.add(host to det)
            }
            // Nothing more to do when no host failed deterministically or the lane stopped
            // meanwhile.
            if (failHosts.isEmpty() || VpnService.isLaneStopped(guard)) return
            val nowTs = System.currentTimeMillis()
            val burst: Int
            val dt: Long
            // Окно отказов за последние 2с (не более 30 меток).
            synchronized(VpnService.quarantineLock) {
                // Old stamps are pruned first, one stamp per new failure is added, then the deque
                // is capped oldest-first. burst counts stamps within 2 s and dt is the age of the
                // oldest such stamp; e.g. a stamp at now-1500 plus 2 new ones gives burst 3, dt
                // 1500.
                while (VpnService.failTimestamps.isNotEmpty() && nowTs - VpnService.failTimestamps.first() > 2000L) VpnService.failTimestamps.removeFirst()
                for (i in 0 until failHosts.size) VpnService.failTimestamps.addLast(nowTs)
                while (VpnService.failTimestamps.size > 30) VpnService.failTimestamps.removeFirst()
                burst = VpnService.failTimestamps.count { nowTs - it <= 2000L }
                val first = VpnService.failTimestamps.firstOrNull { nowTs - it <= 2000L }
                dt = if (first == null) 0L else nowTs - first
            }
            // Отрицательная дельта выводится как 0.
            val TS = String.format(Locale.US, "%.1f", (if (dt < 0L) 0L else dt) / 1000.0)
            // ratioStorm means at least half the batch failed, e.g. 2 of 4 gives 4 >= 4; absStorm
            // means 3 or more failures in this batch, or 3 stamps in the window counting earlier
            // batches.
            val ratioStorm = hosts.isNotEmpty() && failHosts.size * 2 >= hosts.size && dt <= 2000L
            val absStorm = failHosts.size >= 3 || burst >= 3
            // Checked before the storm tests, since a 1-of-1 failure would otherwise always count
            // as a ratio storm.
            if (hosts.size == 1 && failHosts.size == 1) {
                // Единственный хост: settle и перепроверка без 10-минутного карантина.
                val failEntry = failHosts[0]
                VpnService.stormSkipCount++
                VpnService.log("QUAR-GUARD: wave det-fail 1/1 за ${TS}s -> defer+recheck (no 10m), settle (stormSkip=${VpnService.stormSkipCount})")
                val recheckDelay = 2500L
                VpnService.scheduleSettle(recheckDelay, "APK-QUAR-RATIO-V1 wave1 settle")
                // The recheck repeats both probes, but either outcome only logs, so this branch
                // never quarantines.
                if (!VpnService.isLaneStopped(guard) && VpnService.isCurrentGeneration(generation) && VpnService.currentNetworkKey == networkKeyAtStart &&
                    VpnService.measureConnectMs(context, failEntry.first, routeKind) <= 0 &&
                    !VpnService.probeViaExit(4, 0L, context, failEntry.first, targetExitUri)
                ) {
                    val recheckDet = VpnService.deterministicFailure(failEntry.first)
                    if (recheckDet == null) {
                        VpnService.log("QUAR-GUARD: wave1 recheck OK — quarantine skip")
                    } else {
                        VpnService.log("QUAR-GUARD: wave1 recheck still fail ($recheckDet) — skip 10m, memo/soft only (stormSkip=${VpnService.stormSkipCount})")
                    }
                }
                return
            }
            // Шторм (доля отказов ≥50% в свежей волне или ≥3 отказов) — карантин пропускается до settle.
            if (ratioStorm || absStorm) {
                // Every failed host in the batch adds to stormSkipCount and none is quarantined.
                VpnService.stormSkipCount += failHosts.size
                val reason = when {
                    ratioStorm && absStorm -> "ratio≥50%+abs"
                    ratioStorm -> "ratio≥50%"
                    else -> "abs≥3"
                }
                VpnService.log("QUAR-GUARD: wave det-fail ${failHosts.size}/${hosts.size} за ${TS}s -> storm ($reason), skip, retry after settle (stormSkip=${VpnService.stormSkipCount})")
                VpnService.scheduleSettle(2500L, "APK-MASS-QUAR-GUARD-V1 network settle")
                return
            }
            VpnService.log("QUAR-GUARD: wave det-fail ${failHosts.size}/${hosts.size} за ${TS}s -> no-storm, quarantine")
            // Quarantining stops midway if the lane, generation or network changes; hosts already
            // handled stay counted.
            for ((host, det) in failHosts) {
                if (VpnService.isLaneStopped(guard) || !VpnService.isCurrentGeneration(generation) || VpnService.currentNetworkKey != networkKeyAtStart) break
                VpnService.quarantineHost(context, host, "V52 детерминированный отказ: $det", targetExitUri, false, 10 * 60_000L)
                quarantined++
            }
        } catch (_: Exception) {
        } finally {
            // Reset in finally, so it runs after every return and after exceptions, which the
            // empty catch swallows.
            VpnService.quarantineProbeRunning.set(false)
        }
        // Runs only when the try block finished normally or threw; early returns skip it. total is
        // the whole batch size, not only the failed hosts.
        if (quarantined > 0) {
            VpnService.quarantineCount += quarantined
            val total = hosts.size
            val ttlUi = VpnService.formatDuration(600_000L)
            VpnService.log("V52: мгновенный карантин $quarantined из $total проваленных входов (нет DNS / connection refused) на $ttlUi")
        }
    }
}

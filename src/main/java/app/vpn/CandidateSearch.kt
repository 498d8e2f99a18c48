/*
 * A Callable that builds a RetryGate and a MeasureTask from the shared cancel check, results map
 * and counter, then runs WhitelistProbe.probeExitCandidates over the hosts with them. It returns
 * that probe's list.
 */
package app.vpn

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class CandidateSearch(
    private val backoffMs: Int,
    private val shouldCancel: () -> Boolean,
    private val results: ConcurrentHashMap<String, ProbeResult3>,
    private val counter: AtomicLong,
    private val strictMode: Boolean,
    private val ctx: Context,
    private val hosts: List<Candidate>,
    private val exitUri: String,
    private val limit: Int,
    private val checkOnlyPort: Int,
    private val identity: Int,
    private val parallelism: Int,
    private val priorityHosts: Set<String>,
    private val blockedHosts: Set<String>,
    private val onResult: (String) -> Unit,
    private val onCandidateCompleted: (Candidate, Long) -> Unit
) : Callable<List<ProbeResult3>> {
    override fun call(): List<ProbeResult3> {
        // The gate and the measuring task get the same results map and counter instances, so both
        // work on one shared tally instead of separate copies.
        val stop = RetryGate(shouldCancel, results, backoffMs, counter, strictMode)
        // Each candidate that completes is passed to onCandidateCompleted through this task.
        val completed = MeasureTask(shouldCancel, onCandidateCompleted, results, counter, 0)
        // Blocks until probeExitCandidates returns; its list is the result of this task.
        return WhitelistProbe.probeExitCandidates(ctx, hosts, exitUri, backoffMs, limit, checkOnlyPort, identity, parallelism, priorityHosts, blockedHosts, onResult, completed, stop)
    }
}

/*
 * A callback that takes a checked candidate and its exit time, records every result except
 * Long.MIN_VALUE, and adds negative results to the shared proven sets.
 */
package app.vpn

import java.util.concurrent.ConcurrentHashMap

class CandidateHandler(
    private val stats: ProbeStats,
    private val tracker: LaneState,
    private val provenUris: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val pendingCounts: ConcurrentHashMap<String, Long>,
    private val mode: ChainMode
) : (Candidate, Long) -> Unit {
    override fun invoke(candidate: Candidate, exitMs: Long) {
        val uri = candidate.uri
        if (exitMs == Long.MIN_VALUE) return
        stats.record(exitMs, "reserve")
        PrewarmController.markTarget(tracker)
        if (exitMs < 0L) {
            provenUris.add(uri)
            // When the URI is absent, exitMs is stored. An existing entry changes only when exitMs
            // is -2; for example, an old -1 stays -1 when -3 arrives.
            pendingCounts.merge(uri, exitMs, preferFailureSentinel)
            PrewarmController.addSeedHost(mode, uri)
            VpnState.provenKeys.add(ExitChecker.keyFor(uri))
        }
    }
}

/*
 * Per-candidate callback: unless priority is Long.MIN_VALUE, it records the priority with the
 * scheduler and marks the lane target; a negative priority also adds the candidate URI to the
 * shared seen set and, with logging on, seeds that host.
 */
package app.vpn

import java.util.concurrent.ConcurrentHashMap

internal class CandidateCollector(
    private val scheduler: RunRecorder,
    private val target: LaneState,
    private val seen: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val logEnabled: Boolean,
    private val sink: ChainMode
) : (Candidate, Long) -> Unit {
    override fun invoke(candidate: Candidate, priority: Long) {
        if (priority != Long.MIN_VALUE) {
            scheduler.recordProbeResult(priority, "priority")
            PrewarmController.markTarget(target)
            if (priority < 0L) {
                seen.add(candidate.uri)
                if (logEnabled) PrewarmController.addSeedHost(sink, candidate.uri)
            }
        }
    }
}

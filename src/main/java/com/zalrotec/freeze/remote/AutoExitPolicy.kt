/*
 * Picks an exit server by timing HTTPS probes against candidates in parallel and preferring
 * earlier ids when times are close. candidates builds the probe list from preferredIds, measure
 * runs the probes under a deadline and hands the collected samples to winner, and proofMatches
 * decides whether a stored AutoExitSelection can still be reused.
 */
package com.zalrotec.freeze.remote

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

object AutoExitPolicy {
    const val MARKER = "APK-AUTO-EXIT-HTTPS-RTT-V2"
    const val DEADLINE_MS = 7000L
    const val PROBE_TIMEOUT_MS = 3000
    const val TIE_MS = 80L
    const val PROOF_TTL_MS = 15000L
    /**
     * This order filters and ranks candidates, and breaks ties in winner.
     */
    val preferredIds = listOf("vps2b", "vps2", "nl", "de", "usa3")
    data class Candidate(val serverId: String, val uri: String)
    data class Sample(val candidate: Candidate, val httpsMs: Long)

    /**
     * Keeps preferredIds order and drops ids that are not visible or have a blank cached uri, so
     * visible {de, nl} gives nl, then de.
     */
    fun candidates(visibleIds: Set<String>, cachedUri: (String) -> String): List<Candidate> =
        preferredIds.filter(visibleIds::contains).mapNotNull { id ->
            cachedUri(id).takeIf(String::isNotBlank)?.let { Candidate(id, it) }
        }

    fun winner(samples: List<Sample>): Sample? {
        // A negative time marks a failed or cancelled probe.
        val ok = samples.filter { it.httpsMs >= 0 && it.candidate.serverId in preferredIds }
        val best = ok.minOfOrNull { it.httpsMs } ?: return null
        // Samples within TIE_MS of the fastest count as equal; the earlier preferred id wins.
        return ok.filter { it.httpsMs - best <= TIE_MS }
            .minWithOrNull(
                compareBy<Sample> { preferredIds.indexOf(it.candidate.serverId) }
                    .thenBy { it.httpsMs },
            )
    }

    fun proofMatches(
        selection: AutoExitSelection, cachedUri: String, networkKey: String, transport: String,
        baseEpoch: Int, generation: Long, nowMs: Long, cancelled: Boolean,
    ): Boolean = !cancelled && selection.uri == cachedUri && selection.networkKey.isNotEmpty() &&
        selection.networkKey == networkKey && selection.transport == transport &&
        selection.baseEpoch == baseEpoch && selection.generation == generation &&
        nowMs >= selection.measuredAtMs && nowMs - selection.measuredAtMs <= PROOF_TTL_MS

    fun measure(
        candidates: List<Candidate>,
        executor: ExecutorService,
        cancelled: () -> Boolean,
        probe: (Candidate, Int) -> Long,
        deadlineMs: Long = DEADLINE_MS,
    ): Sample? {
        if (cancelled()) return null
        val completion = ExecutorCompletionService<Sample>(executor)
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadlineMs)
        // At most preferredIds.size probes start, each getting its list index.
        val futures = candidates.take(preferredIds.size).mapIndexed { index, candidate ->
            completion.submit(Callable { Sample(candidate, if (cancelled()) -1 else probe(candidate, index)) })
        }
        val samples = ArrayList<Sample>()
        try {
            var pending = futures.size
            while (pending > 0 && !cancelled()) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) break
                // Polling in slices of at most 100 ms keeps the cancel and deadline checks
                // responsive.
                val done = completion.poll(minOf(remaining, TimeUnit.MILLISECONDS.toNanos(100)), TimeUnit.NANOSECONDS) ?: continue
                pending--
                try { samples += done.get() } catch (_: ExecutionException) {}
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt(); return null
        } finally { futures.forEach { it.cancel(true) } }
        return if (cancelled()) null else winner(samples)
    }
}

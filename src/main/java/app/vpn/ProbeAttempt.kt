/*
 * Runs one candidate probe in a race among several attempts that share a lock, a latch and result
 * holders. Each attempt may delay itself, then probes if the deadline and scope key allow. Under
 * the lock it either records its result as the winner or, for a CF candidate while direct attempts
 * are still pending, parks it as a fallback. The latch is counted down when a winner is published
 * or when the last pending attempt finishes, so a waiter wakes on the first success or once all
 * attempts are done.
 */
package app.vpn

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

class ProbeAttempt(
    private val preferredId: String?,
    private val key: StickyKey,
    private val candidate: RouteCandidate,
    private val round: Ref.IntRef,
    private val directPreferred: Boolean,
    private val deadline: Long,
    private val scope: NetworkScope,
    private val lock: Any,
    private val latch: CountDownLatch,
    private val raceDirect: Boolean,
    private val directPending: AtomicInteger,
    private val pending: AtomicInteger,
    private val finished: Ref.BooleanRef,
    private val winner: Ref.ObjectRef<Any?>,
    private val fallback: AtomicReference<Any?>,
) : () -> Any? {

    override fun invoke(): Any? {
        try {
            val isDirectGuard = preferredId?.startsWith("direct:") == true
            val waitMs = when {
                // Worked cases in round 0: with a media key and a direct: preferred id, a CF
                // candidate waits 400 ms. Otherwise, any candidate other than the preferred one
                // waits 80 ms, unless the preferred id is direct: and directPreferred is set. From
                // round 1 on, or with no preferred id, there is no delay.
                key.media && isDirectGuard && candidate.kind == RouteTarget.CF && round.element < 1 -> 400L
                preferredId != null && candidate.candidateId != preferredId && round.element < 1 &&
                    !(isDirectGuard && directPreferred) -> 80L
                else -> 0L
            }
            if (waitMs > 0L) {
                try {
                    Thread.sleep(waitMs)
                } catch (e: InterruptedException) {
                    // An interrupt during the delay ends the attempt without probing, and the
                    // finally block still decrements the counters.
                    return Unit
                }
            }
            if (TelegramNovpsProbe.isWithinDeadline(deadline) && TelegramNovpsProbe.EXPECTED_KEY == scope.key) {
                // Skips the probe once the race is already settled.
                val alreadyWon = synchronized(lock) { finished.element }
                if (alreadyWon) {
                    return Unit
                }
                // A null probe result ends the attempt without touching the shared state.
                val result = TelegramNovpsProbe.probe(scope, key, candidate, deadline) ?: return Unit
                val shouldPublish = synchronized(lock) {
                    if (finished.element || winner.element != null) {
                        return@synchronized false
                    }
                    // While direct attempts are still running, a CF result is not published. The
                    // loop stores it in fallback only if fallback is still empty, and it exits as
                    // soon as any result is there.
                    if (raceDirect && candidate.kind == RouteTarget.CF && directPending.get() > 0) {
                        // Придерживаем результат CF, пока не завершатся прямые попытки.
                        while (!fallback.compareAndSet(null, result) && fallback.get() == null) {
                        }
                        return@synchronized false
                    }
                    winner.element = result
                    true
                }
                // A result is kept if it became the winner or sits in fallback. Only results kept
                // by neither are closed, so a held result is never released here.
                val isWinner = synchronized(lock) {
                    result === winner.element || result === fallback.get()
                }
                if (shouldPublish) {
                    latch.countDown()
                } else if (!isWinner) {
                    TelegramNovpsProbe.closeResult(result)
                }
            }
            return Unit
        } finally {
            // Only direct attempts in a raceDirect run decrement directPending, and the one that
            // brings it to zero calls releaseRace with the shared race state.
            val closedRace = raceDirect && candidate.kind == RouteTarget.DIRECT && directPending.decrementAndGet() == 0
            if (closedRace) {
                TelegramNovpsProbe.releaseRace(lock, latch, finished, winner, fallback)
            }
            // Every attempt decrements pending exactly once here, so the last one to finish counts
            // the latch down even if no winner was published.
            if (pending.decrementAndGet() == 0) {
                latch.countDown()
            }
        }
    }
}

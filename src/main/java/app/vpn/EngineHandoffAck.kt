package app.vpn

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

data class EngineHandoffAck(
    val expectedRouteEpoch: Int,
    val deadlineElapsedMs: Long,
    val networkProof: StableLink?,
    val latch: CountDownLatch = CountDownLatch(1)
) {
    /**
     * These are declared outside the constructor, so equals ignores them and copy starts them
     * fresh, while the latch is shared.
     */
    val ackCount: AtomicInteger = AtomicInteger(0)
    val acked: AtomicBoolean = AtomicBoolean(false)
    /** Taken by the one ENGINE_CHANGED that handles this handoff. */
    val consumed: AtomicBoolean = AtomicBoolean(false)
    /** Refusals of this handoff; a refused one is not handled. */
    val cancelled: AtomicInteger = AtomicInteger(0)
    val epoch: Int get() = expectedRouteEpoch
    val deadlineMs: Long get() = deadlineElapsedMs
    val candidate: StableLink? get() = networkProof
}

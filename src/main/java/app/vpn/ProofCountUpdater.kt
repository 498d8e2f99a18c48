package app.vpn

import kotlin.jvm.internal.Lambda

class ProofCountUpdater(
    private val nowMs: Long,
) : Lambda<Any>(2), (Any?, Any?) -> Any {
    override fun invoke(origin: Any?, previous: Any?): Any {
        val (origin, previous) = (origin as String) to (previous as LongArray?)
        val firstSeen = previous?.getOrElse(0) { 0L } ?: 0L
        val proofs = previous?.getOrElse(1) { 0L } ?: 0L
        // Proofs keep counting only within 30 minutes of the first one.
        val sameWindow = firstSeen > 0 &&
            nowMs - firstSeen <= 1_800_000L
        // Element 0 keeps the window start, or becomes nowMs when a new window begins. For example,
        // [1000, 3] at 1,801,000 gives [1000, 4], while a
        // missing or zero start gives 1.
        return longArrayOf(
            if (sameWindow) firstSeen else nowMs,
            if (sameWindow) proofs + 1L else 1L,
        )
    }
}

package app.vpn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A planned probe wave: [size] entries, [done] of them measured so far. */
class ProbePlan(val size: Int) {
    val done = AtomicInteger()
}

/** One run of a probe wave and the entries that failed in it. */
class ProbeRun {
    val failed: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** Bookkeeping shared by the white-entry probes. */
object ProbeCoordinator {
    /** Held while a measurement is checked against the stop flag and stored. */
    @JvmField val HISTORY_LOCK_4 = Any()

    /** Counts one more measured entry of [plan]. */
    fun update(plan: ProbePlan) {
        plan.done.incrementAndGet()
    }

    fun markFailed(run: ProbeRun, uri: String) {
        run.failed.add(uri)
    }
}

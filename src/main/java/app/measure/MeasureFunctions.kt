package app.measure

import app.vpn.StaleCheck
import com.zalrotec.freeze.remote.AutoExitPolicy
import measure.MeasureSupport

/** One fresh auto-exit sample, bound per pick by app.vpn.MeasureFunction. */
object MeasureFunctions {
    /**
     * [sampler]'s time in ms for [candidate] (probe [attempt]), kept in [cache] under the candidate's
     * link. -1, the cancelled mark that AutoExitPolicy.winner leaves out, when [check] finds the
     * pick stale before or after sampling: a sample from another network or route is not fresh.
     */
    fun measureFresh(
        cache: LinkedHashMap<Any, Any>,
        check: StaleCheck,
        sampler: (AutoExitPolicy.Candidate, Int) -> Long,
        candidate: AutoExitPolicy.Candidate,
        attempt: Int,
    ): Long {
        if (MeasureSupport.stopped(check)) return -1
        val ms = sampler(candidate, attempt)
        if (MeasureSupport.stopped(check)) return -1
        synchronized(cache) { cache[candidate.uri] = ms }
        return ms
    }
}

package app.vpn

import app.measure.MeasureFunctions
import kotlin.jvm.internal.FunctionReferenceImpl

class MeasureFunction(
    private val cache: LinkedHashMap<Any, Any>,
    private val measureFn: StaleCheck,
    private val sampler: j4.t_2,
) : FunctionReferenceImpl(
    2,
    kotlin.jvm.internal.j_2::class.java,
    "fresh",
    "measure\$fresh(Ljava/util/LinkedHashMap;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function2;Lcom/zalrotec/freeze/remote/AutoExitPolicy\$Candidate;I)J",
    0,
), (Any?, Any?) -> Any? {
    /**
     * Casts the arguments to a RouteCandidate and an attempt number, then delegates to
     * measureFresh with the captured cache, check and sampler.
     */
    override fun invoke(o: Any?, o2: Any?): Any? {
        val candidate = o as RouteCandidate
        val attempt = (o2 as Number).toInt()
        return MeasureFunctions.measureFresh(cache, measureFn, sampler, candidate, attempt)
    }
}

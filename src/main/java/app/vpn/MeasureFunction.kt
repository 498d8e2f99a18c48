package app.vpn

import app.measure.MeasureFunctions
import com.zalrotec.freeze.remote.AutoExitPolicy
import kotlin.jvm.internal.FunctionReferenceImpl

class MeasureFunction(
    private val cache: LinkedHashMap<Any, Any>,
    private val measureFn: StaleCheck,
    private val sampler: (AutoExitPolicy.Candidate, Int) -> Long,
) : FunctionReferenceImpl(
    2,
    kotlin.jvm.internal.Intrinsics.Kotlin::class.java,
    "fresh",
    "measure\$fresh(Ljava/util/LinkedHashMap;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function2;Lcom/zalrotec/freeze/remote/AutoExitPolicy\$Candidate;I)J",
    0,
), (Any?, Any?) -> Any? {
    /**
     * Casts the arguments to an AutoExitPolicy.Candidate and an attempt number, then delegates to
     * measureFresh with the captured cache, check and sampler.
     */
    override fun invoke(o: Any?, o2: Any?): Any? {
        val candidate = o as AutoExitPolicy.Candidate
        val attempt = (o2 as Number).toInt()
        return MeasureFunctions.measureFresh(cache, measureFn, sampler, candidate, attempt)
    }
}

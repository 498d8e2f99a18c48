/*
 * Runs one of three two-argument callbacks chosen by caseId, each casting its four captures to
 * what that branch needs. Case 0 records a successful candidate measurement under the shared
 * history lock unless a stop check says otherwise. Case 1 feeds a probe time into stats and the
 * plan and marks negative times as failures. Any other caseId runs a named check on an executor
 * with a 4000 ms limit, appends an OK or FAIL line with the elapsed time, and rethrows failures.
 */
package app.vpn

import java.io.Serializable
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Lambda

/**
 * Capture types depend on caseId, so a capture set that does not match its caseId fails with
 * ClassCastException.
 */
class MeasureTask(
    private val captureA: Any,
    private val captureB: Any,
    private val captureC: Serializable,
    private val captureD: Serializable,
    private val caseId: Int,
) : Lambda<Unit>(2), (Any?, Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?, o2: Any?) {
        when (caseId) {
            0 -> {
                val candidate = o as Candidate
                val tcpMs = (o2 as Number).toLong()
                val stop = captureA as () -> Boolean
                val results = captureB as (Candidate, Long) -> Any?
                val measured = captureC as ConcurrentHashMap<Any, ProbeResult3>
                val firstMeasuredAtMs = captureD as AtomicLong
                // The stop check, the callback and the map write run under one lock, so no other
                // holder of that lock can run between them.
                synchronized(ProbeCoordinator.HISTORY_LOCK_4) {
                    if (!stop()) {
                        results(candidate, tcpMs)
                        // Negative times still reach the callback but are never stored; for
                        // example, -1 leaves measured unchanged.
                        if (tcpMs >= 0L) {
                            measured[VpnState.keyOf(candidate.uri)] = ProbeResult3(candidate, tcpMs)
                            // compareAndSet from zero keeps only the first success time.
                            firstMeasuredAtMs.compareAndSet(0L, System.currentTimeMillis())
                        }
                    }
                }
            }
            1 -> {
                val candidate = o as Candidate
                val tcpMs = (o2 as Number).toLong()
                val uri = candidate.uri
                // Long.MIN_VALUE marks a probe that produced no measurement at all.
                if (tcpMs != Long.MIN_VALUE) {
                    (captureA as ProbeStats).record(tcpMs, "urgent")
                    ProbeCoordinator.update(captureB as ProbePlan)
                    // A negative time other than the sentinel counts as a failure: the URI joins
                    // the failed set and the run is told.
                    if (tcpMs < 0L) {
                        (captureC as ConcurrentHashMap.KeySetView<String, Boolean>).add(uri)
                        ProbeCoordinator.markFailed(captureD as ProbeRun, uri)
                    }
                }
            }
            else -> {
                val name = o as String
                val action = o2 as () -> Any?
                val label = captureC as String
                val lines = captureB as ArrayList<String>
                val startNs = System.nanoTime()
                // Running the action on the executor lets the 4000 ms wait below bound it.
                val future: Future<*> = (captureA as ExecutorService).submit(ProbeTask2(3, action))
                try {
                    future.get(4000L, TimeUnit.MILLISECONDS)
                    // The 204 suffix is added only for the HTTP check, e.g. "HTTP: OK 204 120ms"
                    // after the label.
                    lines.add(
                        "$label $name: OK" + (if (name == "HTTP") " 204" else "") + " " +
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs) + "ms",
                    )
                } catch (e: Exception) {
                    (captureD as AtomicBoolean).set(true)
                    // Cancelling with interrupt asks the worker running the action to stop.
                    future.cancel(true)
                    // Unwrapping ExecutionException makes the reason name what the action threw.
                    val cause = (e as? ExecutionException)?.cause ?: e
                    val reason = when (cause) {
                        is TimeoutException, is SocketTimeoutException -> "TIMEOUT"
                        is InterruptedException -> {
                            Thread.currentThread().interrupt()
                            "INTERRUPTED"
                        }
                        is HttpStatusException -> "HTTP_" + cause.httpCode
                        is SocksReplyException -> "SOCKS_" + cause.code
                        else -> cause.javaClass.simpleName
                    }
                    lines.add(
                        "$label $name: FAIL $reason " +
                            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs) + "ms",
                    )
                    // Rethrows after logging, so the caller still sees the failure.
                    throw e
                }
            }
        }
    }
}

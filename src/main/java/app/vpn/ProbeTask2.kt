/*
 * Callable whose kind picks a probe. Kind 0 resolves a name over the given physical Network and
 * runs layered diagnostics, returning report lines. Kind 1 performs one HTTP GET for a UrlFetchJob
 * and shares the open connection through the job's resultRef. Kind 2 resolves a host and prefers
 * IPv4. Any other kind runs the payload lambda and returns Unit.
 */
package app.vpn

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import dns.DnsLookup
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class ProbeTask2(
    private val kind: Int,
    private val payload: Any?
) : Callable<Any> {
    override fun call(): Any? { return when (kind) {
        0 -> {
            val network = payload as Network? ?: return listOf("PHYSICAL: SKIP no physical network")
            // DnsResolver exists only from API 29, so older devices get a skip line.
            if (Build.VERSION.SDK_INT < 29) return listOf("PHYSICAL DNS: SKIP bounded network DNS requires Android 10+")
            val cancel = CancellationSignal(); val done = CountDownLatch(1)
            // The callback and this thread share the latch and the atomic references. reason stays
            // TIMEOUT unless the callback sets ANSWER or ERROR.
            val answer = AtomicReference<List<InetAddress>>(emptyList()); val reason = AtomicReference("TIMEOUT")
            val dnsStart = SystemClock.elapsedRealtime()
            try {
                DnsLookup.query(
                    DnsResolver.getInstance(), network, java.util.concurrent.Executor { r -> r.run() }, cancel,
                    object : DnsResolver.Callback<List<InetAddress>> {
                        override fun onAnswer(result: List<InetAddress>, rcode: Int) { answer.set(result); reason.set("ANSWER$rcode"); done.countDown() }
                        override fun onError(error: DnsResolver.DnsException) { reason.set("ERROR${error.code}"); done.countDown() }
                    })
                // Waits at most 3 seconds, then cancels the query and reports the elapsed time.
                if (!done.await(3L, TimeUnit.SECONDS)) {
                    cancel.cancel(); return listOf("PHYSICAL DNS: TIMEOUT ${SystemClock.elapsedRealtime() - dnsStart}ms")
                }
            } catch (e: InterruptedException) { cancel.cancel(); Thread.currentThread().interrupt(); return listOf("PHYSICAL DNS: FAIL interrupted") }
            catch (e: Exception) { cancel.cancel(); return listOf("PHYSICAL DNS: FAIL resolver") }
            val resolved = answer.get(); val dnsState = reason.get(); val dnsMs = SystemClock.elapsedRealtime() - dnsStart
            val dnsLine = "PHYSICAL DNS: $dnsState count=${resolved.size} ${dnsMs}ms"
            // Prefers an IPv4 address and otherwise takes the first one. An empty answer ends with
            // the DNS line plus a skip line.
            val address = resolved.firstOrNull { it is Inet4Address } ?: resolved.firstOrNull() ?: return listOf(dnsLine, "PHYSICAL TCP/TLS/HTTP: SKIP no DNS answer")
            // The network's socketFactory binds the diagnostic sockets to that physical network.
            listOf(dnsLine) + TvLayeredDiagnostic.runDiagnostic("PHYSICAL", network.socketFactory, TcpProbe(address))
        }
        1 -> {
            val job = payload as UrlFetchJob
            var c: HttpURLConnection? = null
            var reply: ApiReply? = null; var problem: Throwable? = null
            try {
                job.owner.ensureActive()
                val t0 = System.nanoTime()
                job.bytesDone = t0; job.state = "open"
                c = job.owner.observer(job.url) as HttpURLConnection
                job.resultRef.set(c)
                job.owner.ensureActive()
                // The timeout is the smaller of attempts and remainingMs, and at least 1. For
                // example, attempts 5000 with 1200 ms left gives 1200, and 0 ms left gives 1.
                val to = minOf(job.owner.attempts, job.owner.remainingMs()).coerceAtLeast(1L).toInt()
                c.instanceFollowRedirects = false; c.useCaches = false
                c.connectTimeout = to; c.readTimeout = to; c.requestMethod = "GET"
                c.setRequestProperty("Connection", "close")
                // state is set before responseCode, which sends the request and blocks, so a stall
                // shows the stage "response".
                job.state = "response"; val code = c.responseCode; job.owner.ensureActive()
                reply = ApiReply(code = code); job.outcome = reply
            } catch (caught: ProbeException) { problem = caught } catch (caught: Exception) {
                try {
                    job.owner.ensureActive(); reply = ApiReply(error = caught.javaClass.simpleName); job.outcome = reply
                } catch (inner: Throwable) { problem = inner }
            } catch (caught: Throwable) { problem = caught }
            val api = c as? PhysicalTraceConnection
            job.totalBytes = System.nanoTime()
            job.state = api?.stage ?: job.state
            // Clear the shared reference only while it still points at this connection.
            while (!job.resultRef.compareAndSet(c, null) && job.resultRef.get() === c) {}
            if (c != null) try { c.disconnect() } catch (e: Exception) {}
            // Errors are rethrown only after the shared reference is cleared and the connection
            // disconnected.
            if (problem != null) throw problem
            reply
        }
        2 -> {
            val host = payload as String
            val all = try { InetAddress.getAllByName(host) } catch (error: Exception) { null }
            // A failed lookup yields null instead of throwing.
            all?.firstOrNull { it is Inet4Address } ?: all?.firstOrNull()
        }
        else -> { val c = payload as () -> Any?; c(); Unit }
    }
    }
}

/*
 * Resolves one candidate's host as a Callable for a worker thread, returning the candidate paired
 * with up to two addresses, or with an empty list when the lookup fails or is interrupted.
 */
package app.vpn

import androidx.appcompat.widget.k3_2
import app.vpn.ResolvedEndpoint as DnsResult
import java.net.InetAddress
import java.util.concurrent.Callable

internal class LookupCallable(
    private val deadlineNanos: Long,
    private val timeoutNanos: Long,
    private val source: Candidate,
    private val resolver: k3_2?
) : Callable<DnsResult> {
    override fun call(): DnsResult {
        var addresses: List<InetAddress> = emptyList()
        try {
            val startedAt = System.nanoTime()
            // Clamped to at least 1 ns, so a deadline that has already passed still gives a
            // positive budget; the lookup then waits for the smaller of the per-call timeout and
            // the time left.
            val remainingNanos = (deadlineNanos - startedAt).coerceAtLeast(1L)
            // Keep at most two resolved addresses
            addresses = WhitelistProbe.resolveAddresses(
                host = source.host,
                deadlineNanos = startedAt + minOf(timeoutNanos, remainingNanos),
                resolver = resolver
            ).toList().take(2)
        } catch (ignored: InterruptedException) {
            // Restores the interrupt flag so the executor can see the cancellation; the result
            // still goes back, with no addresses.
            Thread.currentThread().interrupt()
        } catch (ignored: Exception) {
        }
        return DnsResult(source, addresses)
    }
}

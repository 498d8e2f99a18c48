/*
 * Receives an asynchronous DNS result and stores one address in the shared reference, preferring
 * the first IPv4 entry and otherwise the first entry of any family. Both the answer path and the
 * error path count the latch down, so a thread waiting on it is released either way. After an
 * error or an empty answer, the reference keeps whatever it held before.
 */
package app.vpn

import android.net.DnsResolver
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class DnsAnswerCallback(
    private val address: AtomicReference<InetAddress>,
    private val done: CountDownLatch
) : DnsResolver.Callback<List<InetAddress>> {
    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
        val response = answer.asSequence().firstOrNull { it is Inet4Address } ?: answer.firstOrNull()
        if (response != null) address.set(response)
        done.countDown()
    }

    override fun onError(error: DnsResolver.DnsException) {
        done.countDown()
    }
}

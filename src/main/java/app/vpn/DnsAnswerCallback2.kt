/*
 * Stores a DnsResolver result in shared atomics, then releases a latch so a waiting thread can
 * read the addresses and a status string. Kind 0 reports OK, NO_ANSWER or ERROR, while any other
 * kind reports the raw rcode or the exception code. Each callback counts the latch down once.
 */
package app.vpn

import android.net.DnsResolver
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class DnsAnswerCallback2(
    private val answers: AtomicReference<List<InetAddress>>,
    private val status: AtomicReference<String>,
    private val done: CountDownLatch,
    private val kind: Int
) : DnsResolver.Callback<List<InetAddress>> {
    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
        when (kind) {
            0 -> {
                answers.set(answer)
                // Kind 0 gives OK only for rcode 0 with at least one address.
                status.set(if (rcode == 0 && answer.isNotEmpty()) "OK" else "NO_ANSWER")
                done.countDown()
            }
            else -> {
                answers.set(answer)
                status.set("rcode=$rcode")
                done.countDown()
            }
        }
    }

    override fun onError(error: DnsResolver.DnsException) {
        when (kind) {
            0 -> {
                // An error leaves the answers reference untouched, so the reader sees whatever it
                // already held.
                status.set("ERROR")
                done.countDown()
            }
            else -> {
                status.set("ERROR code=${error.code}")
                done.countDown()
            }
        }
    }
}

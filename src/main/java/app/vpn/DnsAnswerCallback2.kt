package app.vpn

import android.net.DnsResolver
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class DnsAnswerCallback2(
    private val answers: AtomicReference<List<InetAddress>>,
    private val context: AtomicReference<String>,
    private val ref: CountDownLatch,
    private val onRoute: Int
) : DnsResolver.Callback<List<InetAddress>> {
    /**
     * Every path counts the latch down once, so a single await covers both answer and error.
     */
    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
        when (onRoute) {
            0 -> {
                answers.set(answer)
                // Route 0 gives OK only for rcode 0 with at least one address.
                context.set(if (rcode == 0 && answer.isNotEmpty()) "OK" else "NO_ANSWER")
                ref.countDown()
            }
            else -> {
                answers.set(answer)
                context.set("rcode=$rcode")
                ref.countDown()
            }
        }
    }

    /**
     * Errors never touch the answers reference.
     */
    override fun onError(error: DnsResolver.DnsException) {
        when (onRoute) {
            0 -> {
                context.set("ERROR")
                ref.countDown()
            }
            else -> {
                context.set("ERROR code=${error.code}")
                ref.countDown()
            }
        }
    }
}

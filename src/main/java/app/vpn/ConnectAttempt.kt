/*
 * Runs TelegramNovpsProbe.runProbe for one host and port and stores its result. The finally block
 * counts the latch down even when the probe throws, so waiters are released.
 */
package app.vpn

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class ConnectAttempt(
    private val result: AtomicReference<Any>,
    private val scope: NetworkScope,
    private val host: String,
    private val port: Int,
    private val done: CountDownLatch,
) : () -> Unit {
    override fun invoke() {
        try {
            result.set(TelegramNovpsProbe.runProbe(scope, host, port))
        } finally {
            done.countDown()
        }
    }
}

/*
 * Packs two unrelated jobs into one function object. The private constructor holds generic slots
 * whose meaning depends on mode, and each public constructor fixes the mode and fills them. Mode 0
 * returns a Boolean. Mode 1 writes an address or null into the caller's reference, returns Unit
 * and always counts the latch down.
 */
package app.vpn

import android.content.Context
import app.validation.isUsableExitUri
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

// Mode 0 checks whether the given generation, network and candidate are still current;
// mode 1 resolves a host with the system resolver, bounded by a timeout.
class ResolverTask private constructor(
    private val mode: Int,
    private val number: Int,
    private val target: Any,
    private val key: String,
    private val extra: Any,
) : () -> Any {

    /**
     * Here number is the generation, target the context, key the network key and extra the
     * candidate.
     */
    constructor(generation: Int, context: Context, networkKey: String, candidate: RecoveryCandidate) :
        this(0, generation, context, networkKey, candidate)

    /**
     * Here number is the timeout in milliseconds, target the capture, key the host and extra the
     * latch.
     */
    constructor(capture: AtomicReference<InetAddress?>, host: String, timeoutMs: Int, latch: CountDownLatch) :
        this(1, timeoutMs, capture, host, latch)

    override fun invoke(): Any = when (mode) {
        0 -> {
            var current = false
            // An interrupted thread gets false without any of the checks being made.
            if (!Thread.currentThread().isInterrupted) {
                val context = target as Context
                val candidate = extra as RecoveryCandidate
                // Every condition must hold. The last one compares the key of the currently active
                // network with the candidate's, so a network change since the candidate was made
                // gives false.
                if (PrefetchManager.isCurrentGeneration(number) &&
                    PrefetchManager.isServiceActive(context) &&
                    !PrefetchManager.shuttingDown &&
                    !PrefetchManager.isBusy() &&
                    PrefetchManager.currentNetworkKey == key &&
                    isUsableExitUri(candidate.exitUri) &&
                    PrefetchManager.networkKeyOf(NetworkUtils.activeNetwork(context)) == candidate.networkKey
                ) {
                    current = true
                }
            }
            current
        }
        else -> {
            val latch = extra as CountDownLatch
            try {
                @Suppress("UNCHECKED_CAST")
                val capture = target as AtomicReference<InetAddress?>
                val task = FutureTask(Callable { InetAddress.getByName(key) })
                // The lookup runs on its own daemon thread so the wait below can time out. A
                // lookup still blocked after that keeps running, but it cannot keep the process
                // alive.
                thread(isDaemon = true, name = "tg-novps-dns-sys-task") { task.run() }
                val timeout = number.toLong()
                val address: InetAddress? = try {
                    // A timeout below 1 is raised to 1 ms, so a timeout of 0 still waits briefly.
                    task.get(if (timeout < 1L) 1L else timeout, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    null
                }
                capture.set(address)
            } finally {
                // Counted down in finally so the caller's await is released even if the cast or
                // the lookup setup throws.
                latch.countDown()
            }
            Unit
        }
    }
}

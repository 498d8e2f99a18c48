/*
 * Wraps one of two background jobs in a single Callable so it can be handed to an executor. The
 * secondary constructors fix the mode and store their arguments untyped in three shared fields,
 * and call casts them back. The task variant makes sure its closing call runs even when the task
 * throws. The probe variant limits concurrency through a shared semaphore, so only as many
 * measurements run at once as the semaphore has permits.
 */
package app.vpn

import androidx.appcompat.widget.k3_2
import androidx.emoji2.text.r_2
import app.vpn.WhitelistProbe.hostPortKey as endpointKey
import app.vpn.WhitelistProbe.measureTcpConnect as tcpConnectLatency
import java.util.concurrent.Callable
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Callable для фоновых потоков; [mode] выбирает вариант:
 *
 * 0 — выполнить задачу и в любом случае вызвать `r_2.L` с флагом и гейтом.
 *
 * 1 — под семафором измерить TCP-задержку кандидата и вернуть пару
 *   (ключ кандидата, задержка или null при ошибке).
 */
class GuardedCall private constructor(
    private val mode: Int,
    private val primary: Any,
    private val secondary: Any?,
    private val tertiary: Any,
) : Callable<Any?> {

    constructor(task: () -> Any?, flag: AtomicBoolean, gate: r_2) : this(
        mode = 0,
        primary = task,
        secondary = flag,
        tertiary = gate,
    )

    constructor(permit: Semaphore, judge: k3_2?, candidate: Candidate) : this(
        mode = 1,
        primary = permit,
        secondary = judge,
        tertiary = candidate,
    )

    @Suppress("UNCHECKED_CAST")
    override fun call(): Any? = when (mode) {
        0 -> {
            try {
                (primary as () -> Any?).invoke()
            } finally {
                // This runs in finally, so r_2.L is reached whether the task returns or throws. An
                // exception from the task still propagates afterwards.
                r_2.L(secondary as AtomicBoolean, tertiary as r_2)
            }
        }
        else -> {
            val permit = primary as Semaphore
            val judge = secondary as k3_2?
            val cand = tertiary as Candidate
            // Blocks until a permit is free. acquire sits outside the try, so release only runs
            // after a successful acquire and the permit count stays balanced.
            permit.acquire()
            try {
                // Any exception from the judge or from the measurement becomes a null latency. The
                // key is still returned, so the caller gets exactly one pair per candidate.
                val latency = try {
                    judge?.p()
                    tcpConnectLatency(cand.host, cand.port, judge)
                } catch (e: Exception) {
                    null
                }
                endpointKey(cand) to latency
            } finally {
                permit.release()
            }
        }
    }
}

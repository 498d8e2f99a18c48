/*
 * A time budget read from a monotonic clock that can be nested under a parent budget, so a child
 * never reports more time than its parent has left. It converts the remaining time into a socket
 * timeout, or throws once the budget is exhausted or the thread is interrupted.
 */
package app.vpn

import android.os.SystemClock
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.ArrayList
import kotlin.math.min

/** Time budget for a whitelist refresh; never outlives its parent budget. Java callers name it CancelToken. */
typealias Deadline = CancelToken

class CancelToken(
    timeoutMs: Long,
    private val parent: Deadline?,
    private val clockMs: () -> Long
) {
    /**
     * The timeout is clamped to 0..600000 ms. A 900000 ms request gets ten minutes, and a negative
     * one expires at once.
     */
    private val deadlineMs: Long = clockMs() + timeoutMs.coerceIn(0L, 600_000L)

    constructor(timeoutMs: Long) : this(timeoutMs, null, { SystemClock.elapsedRealtime() })

    fun remainingMs(): Long {
        val now = clockMs()
        val own = (deadlineMs - now).coerceAtLeast(0L)
        // Without a parent, the own remaining time wins. Otherwise the shorter remaining time in
        // the parent chain is used.
        val parentRemaining = parent?.remainingMs() ?: Long.MAX_VALUE
        return min(own, parentRemaining)
    }

    fun toSocketTimeout(): Int = toSocketTimeout(this)

    val isExpired: Boolean
        get() = remainingMs() <= 0L || Thread.currentThread().isInterrupted

    companion object {
        @JvmStatic
        fun toSocketTimeout(deadline: Deadline): Int {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedIOException("Whitelist refresh cancelled")
            }
            val remaining = deadline.remainingMs()
            // A zero timeout would mean wait forever to a socket, so this returns at least 1. Any
            // remaining time above Int.MAX_VALUE, such as 3000000000, is capped at 2147483647.
            if (remaining <= 0L) throw SocketTimeoutException("Whitelist refresh deadline")
            return min(remaining, Int.MAX_VALUE.toLong()).toInt()
        }
    }
}

class StampedList(
    val stamp: String,
    val value: Long,
    val items: ArrayList<*>
)

/*
 * Holds a wait's start time in nanoseconds, a latch, and a volatile result that other threads can
 * see.
 */
package app.vpn

import java.util.concurrent.CountDownLatch

data class PongWait(
    val startedNanos: Long,
    val done: CountDownLatch,
    @Volatile var resultMs: Long? = null
)

package androidx.emoji2.text

import java.io.Closeable
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registry chosen by [kind]. Kind 23: the VPN service's stop tickets, [h] mapping each ticket to
 * the latch that opens when the service has shut down; [h] is also its own lock.
 * Kind 25: the sockets of one probe run; [f] closes every socket still registered, and a socket
 * offered after that is refused.
 */
class r_2(@JvmField val kind: Int) {
    @JvmField val h = LinkedHashMap<Long, CountDownLatch>()
    private val open = LinkedHashSet<Closeable>()
    private var closed = false

    /** Registers [socket]; false once the run is closed. */
    fun H(socket: Socket): Boolean = synchronized(open) {
        if (!closed) open.add(socket)
        !closed
    }

    fun N(socket: Socket?) {
        synchronized(open) { if (socket != null) open.remove(socket) }
    }

    fun f() {
        val all = synchronized(open) { closed = true; open.toList().also { open.clear() } }
        all.forEach { runCatching { it.close() } }
    }

    companion object {
        /** Ends a guarded task: clears its busy [flag] and closes its [gate]. */
        @JvmStatic
        fun L(flag: AtomicBoolean, gate: r_2) {
            flag.set(false)
            gate.f()
        }
    }
}

package app.vpn

import java.util.concurrent.atomic.AtomicInteger

/** Local SOCKS session bookkeeping, reset whenever tun2socks gets a new port or TUN. */
object LocalSocks {
    @JvmField val generation = AtomicInteger(0)

    fun reset() {
        generation.incrementAndGet()
    }
}

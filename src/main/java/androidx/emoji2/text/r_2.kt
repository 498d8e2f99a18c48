package androidx.emoji2.text

import java.util.concurrent.CountDownLatch

/**
 * Registry chosen by [kind]. Kind 23: the VPN service's stop tickets, [h] mapping each ticket to
 * the latch that opens when the service has shut down; [h] is also its own lock.
 */
class r_2(@JvmField val kind: Int) {
    @JvmField val h = LinkedHashMap<Long, CountDownLatch>()
}

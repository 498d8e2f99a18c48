package app.vpn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Counts of the white-entry probes by tag ("urgent", "reserve"): how many ran and how many failed (a negative time). */
class ProbeStats {
    val total = ConcurrentHashMap<String, AtomicLong>()
    val failed = ConcurrentHashMap<String, AtomicLong>()

    fun record(ms: Long, tag: String) {
        total.getOrPut(tag) { AtomicLong() }.incrementAndGet()
        if (ms < 0L) failed.getOrPut(tag) { AtomicLong() }.incrementAndGet()
    }
}

/*
 * Holds process-wide lookup counters, a worker pool and the SOCKS alias listeners for the UID lane
 * multiplexer. describeStats reads each counter once into a one-line summary. stop shuts the lane
 * services down in a fixed order: WorkerPools, TunnelStats, ProxyStats and then the alias sockets.
 * Each service's closeables are closed while holding that service's own monitor.
 */
package app.vpn

import android.util.Log
import java.io.Closeable
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Lookup counters and SOCKS alias listeners of the UID lane multiplexer. */
object UidLaneMux {

    @JvmField val uidMissCount = AtomicInteger(0)
    @JvmField val ownerHitCount = AtomicInteger(0)
    @JvmField val lookupCount = AtomicLong(0)
    @JvmField val uidHitCount = AtomicInteger(0)
    @JvmField val assocCount = AtomicInteger(0)
    @JvmField val hostHitCount = AtomicInteger(0)
    @JvmField val procRowCount = AtomicLong(0L)
    private val promotionCount = AtomicInteger(0)
    @JvmField val running = AtomicBoolean(false)
    private val workerPool = Executors.newCachedThreadPool(IndexedThreadFactory(9))
    @JvmField val socksLock = Any()
    @JvmField val aliasSockets = ArrayList<ServerSocket>(2)
    /**
     * The initial alias port set, kept in an AtomicReference so the whole set can be replaced at
     * once.
     */
    private val aliasPorts = AtomicReference(AliasPorts(10818, 10814, 10815, 10817, 10813, 10816))

    private const val UID_LANE_HIT_V1 = "APK-UID-LANE-HIT-V1"

    /**
     * Each counter is read separately, so the values may come from slightly different moments
     * while lookups go on.
     */
    fun describeStats(): String {
        val total = lookupCount.get()
        val hit = uidHitCount.get()
        val ownerHit = ownerHitCount.get()
        val uidMiss = uidMissCount.get()
        val assoc = assocCount.get()
        val host = hostHitCount.get()
        val rows = procRowCount.get()
        // The procBlind field is always reported as false.
        val blind = false
        return "lookups=$total uidHits=$hit ownerHits=$ownerHit uidMiss=$uidMiss assoc=$assoc host=$host procRows=$rows procBlind=$blind last=— [$UID_LANE_HIT_V1|APK-MUX-UDP-SINGLE-ASSOC-V1] wa={${ProxyStats.statusSummary()}}"
    }

    /** Closes the sockets owned by the lane services and the SOCKS alias listeners. */
    fun stop() {
        synchronized(WorkerPools) {
            // Iterating over a copy lets each closeable be removed from the live collection during
            // the loop. A failing close is ignored, so one bad socket does not stop the rest from
            // closing.
            for (closeable in WorkerPools.owned.toList<Closeable>()) {
                WorkerPools.owned.remove(closeable)
                try {
                    closeable.close()
                } catch (ignored: Exception) {
                }
            }
            WorkerPools.pools.clear()
        }
        synchronized(TunnelStats) {
            for (closeable in TunnelStats.owned.toList<Closeable>()) {
                TunnelStats.owned.remove(closeable)
                try {
                    closeable.close()
                } catch (ignored: Exception) {
                }
            }
            TunnelStats.state = "stopped"
            TunnelStats.lastEvent = "stopped"
        }
        synchronized(ProxyStats) {
            // The generation is raised before the sessions are cleared, so it changes on every
            // stop.
            ProxyStats.generation += 1L
            for (closeable in ProxyStats.owned.toList<Closeable>()) {
                ProxyStats.owned.remove(closeable)
                try {
                    closeable.close()
                } catch (ignored: Exception) {
                }
            }
            ProxyStats.sessions.clear()
            ProxyStats.state = "stopped"
            ProxyStats.lastEvent = "stopped"
        }
        // running is cleared before the alias sockets close. The log line is written only when
        // there was at least one alias to close.
        running.set(false)
        synchronized(socksLock) {
            if (aliasSockets.isNotEmpty()) {
                Log.i("UidLaneMux", "promotion SOCKS aliases stopped (mux stop)")
            }
            for (socket in aliasSockets) {
                try {
                    socket.close()
                } catch (ignored: Exception) {
                }
            }
            aliasSockets.clear()
        }
    }
}

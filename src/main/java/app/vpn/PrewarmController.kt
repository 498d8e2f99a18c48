package app.vpn

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Prewarm of white routes: keeps the white-entry pool warm, probes candidate entries ahead of need
 * and runs the probation that saves a proven entry as last good.
 */
object PrewarmController {

    private const val TAG = "Prewarm"
    private const val PREFS = "antiblock"

    /** Claimed by whoever starts a pool prefetch; the worker clears it when done. */
    val whitelistPrefetchBusy = AtomicBoolean(false)
    val warming get() = whitelistPrefetchBusy

    /** Bumped by every new prewarm and by [cancelPrewarm]; a run whose session is older stops. */
    val prewarmSession = AtomicLong()
    private val activeOwner = AtomicReference<WarmProofOwner?>(null)

    val probationToken = AtomicInteger()
    val pendingProbation = AtomicReference<PendingCarrierProbation?>(null)

    /** Entries seeded as proven, by route kind. */
    val seedHosts = ConcurrentHashMap<ChainMode, MutableSet<String>>()
    @Volatile var target: LaneState? = null
    @Volatile var lastStatus = ""

    fun log(message: String) {
        lastStatus = message
        Log.i(TAG, message)
    }

    fun statusListener(message: String) = log(message)

    fun statusCallback(message: String) = log(message)

    fun formatDuration(ms: Long): String = if (ms >= 60_000L) "${ms / 60_000L} мин" else "${ms / 1000L} с"

    fun markTarget(lane: LaneState) {
        lane.lastTouchMs = SystemClock.elapsedRealtime()
        target = lane
    }

    fun addSeedHost(kind: ChainMode, uri: String) {
        seedHosts.getOrPut(kind) { ConcurrentHashMap.newKeySet() }.add(uri)
    }

    /** Opens a new prewarm session for [owner] and returns its id. */
    fun beginPrewarm(owner: WarmProofOwner): Long {
        activeOwner.set(owner)
        return prewarmSession.incrementAndGet()
    }

    fun cancelPrewarm() {
        prewarmSession.incrementAndGet()
        activeOwner.set(null)
    }

    fun isSilentPrewarmCancelled(sessionId: Long, owner: WarmProofOwner, ctx: Context): Boolean =
        sessionId != prewarmSession.get() || owner != activeOwner.get() || Thread.currentThread().isInterrupted

    fun isReserveWarmCancelled(sessionId: Long, owner: WarmProofOwner, ctx: Context): Boolean =
        isSilentPrewarmCancelled(sessionId, owner, ctx)

    fun isProbationCurrent(ctx: Context, uri: String, networkHandle: Int, networkKey: String, kind: ChainMode, token: Int): Boolean {
        val marker = pendingProbation.get() ?: return false
        return probationToken.get() == token && marker.carrierUri == uri && marker.networkKey == networkKey && marker.routeKind == kind
    }

    /** TCP time to the entry on probation, or -1 when it does not answer within [directMs]. */
    fun probeRoute(type: String, directMs: Int, tlsMs: Int): Long {
        val entry = pendingProbation.get()?.let { WhitelistManager.parseEntry(it.carrierUri) } ?: return -1L
        return try {
            val started = SystemClock.elapsedRealtime()
            Socket().use { it.connect(InetSocketAddress(entry.host, entry.port), directMs) }
            SystemClock.elapsedRealtime() - started
        } catch (_: Exception) {
            -1L
        }
    }

    fun isProbeOk(result: Long, type: String): Boolean = result >= 0L

    fun saveLastGood(uri: String, networkKey: String, kind: ChainMode) {
        val now = System.currentTimeMillis()
        WhitelistManager.records.compute(uri) { _, r -> (r ?: ProbeRecord(0L, 0L, 0L, null)).copy(lastWorking = now) }
        WhitelistManager.appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString("white_last_good_" + kind.name, uri)
            ?.putString("white_last_good_net", networkKey)
            ?.apply()
    }
}

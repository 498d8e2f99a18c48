package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The service-side state of the white-entry quarantine wave ([QuarantineProbeTask]): which hunt is
 * current, how an entry is re-checked, and the quarantine itself, kept by [PrewarmController].
 * Not `android.net.VpnService`.
 */
object VpnService {
    val quarantineLock get() = PrewarmController.quarantineLock
    val quarantineProbeRunning = AtomicBoolean(false)
    /** Times of the recent deterministic failures, oldest first. */
    val failTimestamps = ArrayDeque<Long>()
    @Volatile var stormSkipCount = 0
    @Volatile var quarantineCount = 0
    @Volatile var settleUntilMs = 0L

    val currentNetworkKey: String
        get() = PrewarmController.appContext?.let { PrewarmController.networkKey(AntiblockUtils.getNetworkState(it)) } ?: ""

    fun log(message: String) = PrewarmController.log(message)

    fun formatDuration(ms: Long) = PrewarmController.formatDuration(ms)

    /** A hunt's lane stops when a newer hunt or a cancel replaced its session. */
    fun isLaneStopped(lane: LaneState): Boolean = !isCurrentGeneration(lane.spec.generation)

    fun isCurrentGeneration(generation: Int): Boolean = generation == PrewarmController.prewarmSession.get().toInt()

    /** TCP connect time to the entry in ms (at least 1), or 0 when it does not answer. */
    fun measureConnectMs(ctx: Context, uri: String, kind: ChainMode): Long {
        val entry = WhitelistManager.parseEntry(uri) ?: return 0L
        return try {
            val started = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(entry.host, entry.port), 1500) }
            ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L)
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Whether the entry answers through the running core (its SOCKS inbound leads to the exit).
     * Without an exit or a running core there is no such path.
     */
    fun probeViaExit(attempts: Int, delayMs: Long, ctx: Context, uri: String, exitUri: String): Boolean {
        val entry = WhitelistManager.parseEntry(uri) ?: return false
        val service = AntiblockVpnService.instance
        if (exitUri.isBlank() || service == null || !AntiblockVpnService.tunnelRunning) return false
        repeat(attempts) {
            if (service.probeSocks(entry.host, entry.port, 1500)) return true
            if (delayMs > 0L) Thread.sleep(delayMs)
        }
        return false
    }

    /** The reason when the entry fails for certain (no DNS, connection refused); null otherwise. */
    fun deterministicFailure(uri: String): String? {
        val entry = WhitelistManager.parseEntry(uri) ?: return "bad entry"
        return try {
            Socket().use { it.connect(InetSocketAddress(entry.host, entry.port), 1500) }
            null
        } catch (_: UnknownHostException) {
            "no DNS"
        } catch (_: ConnectException) {
            "connection refused"
        } catch (_: Exception) {
            null
        }
    }

    /** After a storm the wave holds off; a hunt started before [settleUntilMs] skips the wave. */
    fun scheduleSettle(delayMs: Long, reason: String) {
        settleUntilMs = System.currentTimeMillis() + delayMs
        log("settle ${delayMs}ms: $reason")
    }

    fun quarantineHost(ctx: Context, uri: String, reason: String, exitUri: String, soft: Boolean, ttlMs: Long) {
        PrewarmController.quarantine(uri, System.currentTimeMillis(), ttlMs)
        log("quarantine ${formatDuration(ttlMs)}: $reason")
    }

    /** The network watch of the running tunnel (NetworkStateCallback): parked while no network serves it. */
    @Volatile var networkParked = false
    /** The route in use before a network loss is probed before anything else. */
    @Volatile var routeRecheckPending = false
    @Volatile var lastHasInternet = false
    @Volatile var lastValidated = false

    /** Runs the running service's route check [delayMs] from now. */
    fun scheduleNetworkProbe(delayMs: Long, reason: String) {
        val service = AntiblockVpnService.instance ?: return
        log("network probe in ${delayMs}ms: $reason")
        service.mainHandler.postDelayed({ AntiblockVpnService.postEngineCheck(service, reason) }, delayMs)
    }
}

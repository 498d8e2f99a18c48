package com.zalrotec.freeze.remote

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.SystemClock
import android.util.Log
import java.io.BufferedReader
import java.io.FileReader
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * VPN usage stats (traffic, time, battery), persisted in shared preferences.
 *
 * Data sources:
 * - traffic bytes → VPN link counters (ConnectivityManager + TrafficStats), then named tun links,
 *   then /proc/net/dev
 * - duration      → SystemClock elapsed
 * - battery       → BATTERY_PROPERTY_CAPACITY, optional charge counter uAh → approx mAh
 */
object VpnUsageStats {

    private const val TAG = "VpnUsageStats"
    const val BUILD_MARKER = "20260814-VPN-STATS-NL-V4"
    private const val PREFS = "vpn_usage_stats"

    private const val KEY_SESSION_ACTIVE = "session_active"
    private const val KEY_SESSION_START_ELAPSED = "session_start_elapsed"
    private const val KEY_SESSION_START_WALL = "session_start_wall"
    private const val KEY_SESSION_ACC_RX = "session_acc_rx"
    private const val KEY_SESSION_ACC_TX = "session_acc_tx"
    /** Counter readings at segment start; live delta = current - baseline. */
    private const val KEY_BASELINE_RX = "baseline_rx"
    private const val KEY_BASELINE_TX = "baseline_tx"
    /** Last raw counter reading seen — used to detect a counter reset. */
    private const val KEY_LAST_IFACE_RX = "last_iface_rx"
    private const val KEY_LAST_IFACE_TX = "last_iface_tx"
    private const val KEY_LAST_PERSIST_ELAPSED = "last_persist_elapsed"
    private const val KEY_ALL_RX = "all_rx"
    private const val KEY_ALL_TX = "all_tx"
    private const val KEY_ALL_DURATION_MS = "all_duration_ms"
    private const val KEY_BATTERY_START_PCT = "battery_start_pct"
    private const val KEY_BATTERY_START_UAH = "battery_start_uah"
    private const val KEY_BATTERY_START_VALID = "battery_start_valid"

    /**
     * Guards every read-modify-write of the preferences. apply() updates the in-memory values at
     * once, so reads later in the same locked call see earlier edits.
     */
    @JvmField val lock = Any()
    /**
     * Makes the interface log happen once per process, even when several threads read counters at
     * the same time.
     */
    private val ifacesLogged = AtomicBoolean(false)

    /**
     * Display-ready totals; the all-time fields already include the unflushed part of an active
     * session.
     */
    data class Snapshot(
        val allTimeBytes: Long,
        val sessionBytes: Long,
        val allTimeDurationMs: Long,
        val sessionDurationMs: Long,
        val sessionActive: Boolean,
        /** % battery change for the current session; null if unavailable */
        val batteryDeltaPct: Int?,
        /** approx mAh consumed in session; null if unavailable */
        val batteryConsumedMah: Double?,
        /** Short diagnostic reason when battery legs are unavailable */
        val batteryNote: String,
    )

    /**
     * Call when VPN is up: new session or reconnect within the same process.
     * Starts a baseline sampling window (bytes accrue only from this point on).
     */
    fun onVpnUp(ctx: Context) = synchronized(lock) {
        // A session flagged active while AntiblockVpnService.isRunning() is false is finalized
        // first, so a stale flag left by a dead process is not continued.
        recoverOrphanLocked(ctx)
        val p = prefs(ctx)
        val now = SystemClock.elapsedRealtime()
        val iface = readVpnBytes(ctx)
        // Only a fresh session resets start times, accumulators and the battery start; a reconnect
        // keeps them and just re-anchors the baseline below.
        if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) {
            val bat = readBattery(ctx)
            p.edit()
                .putBoolean(KEY_SESSION_ACTIVE, true)
                .putLong(KEY_SESSION_START_ELAPSED, now)
                .putLong(KEY_SESSION_START_WALL, System.currentTimeMillis())
                .putLong(KEY_SESSION_ACC_RX, 0L)
                .putLong(KEY_SESSION_ACC_TX, 0L)
                .putLong(KEY_LAST_PERSIST_ELAPSED, now)
                .putBoolean(KEY_BATTERY_START_VALID, bat.pct >= 0)
                .putInt(KEY_BATTERY_START_PCT, bat.pct)
                .putInt(KEY_BATTERY_START_UAH, bat.uah)
                .apply()
        } else {
            // The fold banks the segment so far and leaves the baseline at the current reading;
            // re-anchoring at the earlier reading above would count the bytes between them twice.
            foldCurrentIfaceLocked(ctx, persistToAllTime = true)
            return@synchronized
        }
        // Start baseline counting at the current counter reading.
        resetBaselineLocked(ctx, iface)
    }

    /**
     * Banks the current segment into the session accumulator and all-time totals, then starts a
     * new baseline at zero (for a fresh tun interface whose counters start over).
     */
    fun checkpointTun(ctx: Context) {
        synchronized(lock) {
            val p = prefs(ctx)
            // Returning here also leaves the synchronized block, so nothing is folded without an
            // active session.
            if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) return
            // Fold before re-basing at zero; resetting first would drop the bytes counted on the
            // old interface.
            foldCurrentIfaceLocked(ctx, persistToAllTime = true)
            resetBaselineLocked(ctx, TunBytes(0L, 0L))
        }
    }

    /**
     * Periodic checkpoint: fold traffic and the elapsed duration tick to disk so a process death
     * mid-session loses at most one checkpoint interval. Counters are not reset here; the baseline
     * is re-anchored at the last reading.
     */
    fun checkpointPersist(ctx: Context) {
        synchronized(lock) {
            val p = prefs(ctx)
            if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) return
            foldCurrentIfaceLocked(ctx, persistToAllTime = true)
            // The tick keeps all-time duration current, so a process death loses at most the time
            // since this checkpoint.
            persistDurationTickLocked(ctx)
            // Re-anchor baseline at the last counter reading, so the next fold won't recount it.
            val iface = TunBytes(p.getLong(KEY_LAST_IFACE_RX, 0L), p.getLong(KEY_LAST_IFACE_TX, 0L))
            resetBaselineLocked(ctx, iface)
        }
    }

    /**
     * Call when VPN session ends: final fold + cleanup. No-op if not active (e.g. duplicate VPN-down
     * events must not double-count duration).
     */
    fun onVpnDown(ctx: Context) = synchronized(lock) {
        finalizeSessionLocked(ctx)
    }

    /** The name the service's periodic tick calls [checkpointPersist] by. */
    @JvmStatic fun rebaseSession(ctx: Context) = checkpointPersist(ctx)

    /** The name recovery calls [checkpointTun] by, before it replaces the tun interface. */
    @JvmStatic fun resetBaseline(ctx: Context) = checkpointTun(ctx)

    fun snapshot(ctx: Context): Snapshot = synchronized(lock) {
        recoverOrphanLocked(ctx)
        // Sample before reading so the display includes the newest counter reading and any reset
        // is already banked.
        sampleLiveLocked(ctx)
        val p = prefs(ctx)
        val allRx = p.getLong(KEY_ALL_RX, 0L)
        val allTx = p.getLong(KEY_ALL_TX, 0L)
        val allDur = p.getLong(KEY_ALL_DURATION_MS, 0L)
        val active = p.getBoolean(KEY_SESSION_ACTIVE, false)
        // Session bytes are the banked accumulator plus the last reading minus the baseline.
        val sessionBytes = if (active) liveSessionBytesLocked(ctx) else 0L
        val sessionDur = if (active) {
            val start = p.getLong(KEY_SESSION_START_ELAPSED, 0L)
            max(0L, SystemClock.elapsedRealtime() - start)
        } else 0L
        // While active, add bytes not yet flushed to all-time.
        val displayAllBytes = allRx + allTx + if (active) liveUncommittedBytesLocked(ctx) else 0L
        // While active, add time elapsed since the last persisted duration tick.
        val displayAllDur = allDur + if (active) {
            val lastPersist = p.getLong(KEY_LAST_PERSIST_ELAPSED, 0L)
            // A zero stamp means no tick was recorded, so the whole session duration is used.
            // Example: allDur 3,600,000 with the last tick at 10,000 and now 70,000 shows
            // 3,660,000.
            if (lastPersist > 0L) max(0L, SystemClock.elapsedRealtime() - lastPersist) else sessionDur
        } else 0L
        // Battery figures are produced only for an active session.
        val bat = if (active) batteryDeltaLocked(ctx) else BatteryDelta(null, null, "сессия выкл.")
        Snapshot(
            allTimeBytes = displayAllBytes,
            sessionBytes = sessionBytes,
            allTimeDurationMs = displayAllDur,
            sessionDurationMs = sessionDur,
            sessionActive = active,
            batteryDeltaPct = bat.deltaPct,
            batteryConsumedMah = bat.consumedMah,
            batteryNote = bat.note,
        )
    }

    /** Two-line traffic/time summary (no battery). */
    fun formatCompact(snap: Snapshot): String {
        val traffic = buildString {
            append("Трафик: ${formatBytes(snap.allTimeBytes)} всего")
            if (snap.sessionActive) append(" · ${formatBytes(snap.sessionBytes)} сессия")
        }
        val time = buildString {
            append("Время: ${formatDuration(snap.allTimeDurationMs)} всего")
            if (snap.sessionActive) {
                append(" · ${formatDuration(snap.sessionDurationMs)} сессия")
            }
        }
        return "$traffic\n$time"
    }

    fun formatBytes(bytes: Long): String {
        // Units are binary (1024). Negatives clamp to 0. Examples: 1,536 gives "1.5 KB", and 150
        // MB prints without a decimal once the value is 100 or more.
        val b = bytes.coerceAtLeast(0)
        val kb = 1024.0; val mb = kb * 1024; val gb = mb * 1024; val tb = gb * 1024
        return when {
            b >= tb -> "%.2f TB".format(Locale.US, b / tb)
            b >= gb -> "%.1f GB".format(Locale.US, b / gb)
            b >= mb -> {
                val v = b / mb
                if (v >= 100) "%.0f MB".format(Locale.US, v) else "%.1f MB".format(Locale.US, v)
            }
            b >= kb -> "%.1f KB".format(Locale.US, b / kb)
            else -> "$b B"
        }
    }

    fun formatDuration(ms: Long): String {
        // Shows at most three units. Example: 90,061,000 ms is 1 day, 1 h, 1 min, 1 s, shown as
        // days, hours and minutes with the seconds dropped.
        var rem = ms.coerceAtLeast(0)
        val d = TimeUnit.MILLISECONDS.toDays(rem); rem -= TimeUnit.DAYS.toMillis(d)
        val h = TimeUnit.MILLISECONDS.toHours(rem); rem -= TimeUnit.HOURS.toMillis(h)
        val m = TimeUnit.MILLISECONDS.toMinutes(rem); rem -= TimeUnit.MINUTES.toMillis(m)
        val s = TimeUnit.MILLISECONDS.toSeconds(rem)
        return when {
            d > 0 -> "${d}д ${h}ч ${m}м"
            h > 0 -> "${h}ч ${m}м"
            m > 0 -> "${m}м ${s}с"
            else -> "${s}с"
        }
    }

    /**
     * applicationContext makes every caller's Context open the same private file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- internals ---

    private fun finalizeSessionLocked(ctx: Context) {
        val p = prefs(ctx)
        if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) return
        foldCurrentIfaceLocked(ctx, persistToAllTime = true)
        // The duration tick runs before the stamp is cleared, so the last stretch of the session
        // is counted once.
        persistDurationTickLocked(ctx)
        // The persist stamp is cleared to zero, so a later tick without a new session adds
        // nothing.
        p.edit()
            .putBoolean(KEY_SESSION_ACTIVE, false)
            .putLong(KEY_SESSION_ACC_RX, 0L)
            .putLong(KEY_SESSION_ACC_TX, 0L)
            .putLong(KEY_BASELINE_RX, 0L)
            .putLong(KEY_BASELINE_TX, 0L)
            .putLong(KEY_LAST_IFACE_RX, 0L)
            .putLong(KEY_LAST_IFACE_TX, 0L)
            .putLong(KEY_LAST_PERSIST_ELAPSED, 0L)
            .putBoolean(KEY_BATTERY_START_VALID, false)
            .apply()
    }

    /** Fold elapsed SystemClock time since the last persist into all-time duration. */
    private fun persistDurationTickLocked(ctx: Context) {
        val p = prefs(ctx)
        val now = SystemClock.elapsedRealtime()
        val last = p.getLong(KEY_LAST_PERSIST_ELAPSED, 0L)
        // With no stored stamp the tick is zero, so time before the stamp is never counted.
        val tick = if (last > 0L) max(0L, now - last) else 0L
        p.edit()
            .putLong(KEY_ALL_DURATION_MS, p.getLong(KEY_ALL_DURATION_MS, 0L) + tick)
            .putLong(KEY_LAST_PERSIST_ELAPSED, now)
            .apply()
    }

    /**
     * Record the current counter reading WITHOUT advancing the baseline. If a counter went
     * backwards (the interface counters reset), the segment up to the last reading is banked into
     * the session accumulator and all-time totals, and the baseline is rebased at the new reading.
     */
    private fun sampleLiveLocked(ctx: Context) {
        val p = prefs(ctx)
        if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) return
        val iface = readVpnBytes(ctx)
        val lastRx = p.getLong(KEY_LAST_IFACE_RX, 0L)
        val lastTx = p.getLong(KEY_LAST_IFACE_TX, 0L)

        val counterReset = iface.rx < lastRx || iface.tx < lastTx
        // With no prior reading (last==0 on both sides) there is nothing to bank, just track.
        if (counterReset && (lastRx > 0L || lastTx > 0L)) {
            val baseRx = p.getLong(KEY_BASELINE_RX, 0L)
            val baseTx = p.getLong(KEY_BASELINE_TX, 0L)
            val dRx = max(0L, lastRx - baseRx)
            val dTx = max(0L, lastTx - baseTx)
            p.edit()
                .putLong(KEY_SESSION_ACC_RX, p.getLong(KEY_SESSION_ACC_RX, 0L) + dRx)
                .putLong(KEY_SESSION_ACC_TX, p.getLong(KEY_SESSION_ACC_TX, 0L) + dTx)
                .putLong(KEY_ALL_RX, p.getLong(KEY_ALL_RX, 0L) + dRx)
                .putLong(KEY_ALL_TX, p.getLong(KEY_ALL_TX, 0L) + dTx)
                .putLong(KEY_BASELINE_RX, iface.rx)
                .putLong(KEY_BASELINE_TX, iface.tx)
                .putLong(KEY_LAST_IFACE_RX, iface.rx)
                .putLong(KEY_LAST_IFACE_TX, iface.tx)
                .apply()
        } else {
            // Normal counting OR first reading this session: just track the new reading.
            p.edit()
                .putLong(KEY_LAST_IFACE_RX, iface.rx)
                .putLong(KEY_LAST_IFACE_TX, iface.tx)
                .apply()
        }
    }

    /**
     * Full checkpoint/finalize: fold current segment and advance the baseline to the last
     * counter reading so subsequent traffic counts from here. Pass [persistToAllTime]=false to
     * fold the delta into the session accumulator only.
     */
    private fun foldCurrentIfaceLocked(ctx: Context, persistToAllTime: Boolean) {
        val p = prefs(ctx)
        // Sampling first handles a counter reset before the delta is taken; otherwise the last
        // reading could sit below the baseline and the segment would clamp to zero.
        sampleLiveLocked(ctx)
        val lastRx = p.getLong(KEY_LAST_IFACE_RX, 0L)
        val lastTx = p.getLong(KEY_LAST_IFACE_TX, 0L)
        val baseRx = p.getLong(KEY_BASELINE_RX, 0L)
        val baseTx = p.getLong(KEY_BASELINE_TX, 0L)
        val dRx = max(0L, lastRx - baseRx)
        val dTx = max(0L, lastTx - baseTx)
        val ed = p.edit()
            .putLong(KEY_SESSION_ACC_RX, p.getLong(KEY_SESSION_ACC_RX, 0L) + dRx)
            .putLong(KEY_SESSION_ACC_TX, p.getLong(KEY_SESSION_ACC_TX, 0L) + dTx)
            .putLong(KEY_BASELINE_RX, lastRx)
            .putLong(KEY_BASELINE_TX, lastTx)
        // All-time totals are rewritten only when the segment grew, so an idle fold writes nothing
        // there.
        if (persistToAllTime && (dRx > 0L || dTx > 0L)) {
            ed.putLong(KEY_ALL_RX, p.getLong(KEY_ALL_RX, 0L) + dRx)
                .putLong(KEY_ALL_TX, p.getLong(KEY_ALL_TX, 0L) + dTx)
        }
        ed.apply()
    }

    /** Start a fresh baseline segment at [iface]. */
    private fun resetBaselineLocked(ctx: Context, iface: TunBytes) {
        prefs(ctx).edit()
            .putLong(KEY_BASELINE_RX, iface.rx)
            .putLong(KEY_BASELINE_TX, iface.tx)
            .putLong(KEY_LAST_IFACE_RX, iface.rx)
            .putLong(KEY_LAST_IFACE_TX, iface.tx)
            .apply()
    }

    /** Bytes seen since last checkpoint but not yet folded into all-time / session acc. */
    private fun liveUncommittedBytesLocked(ctx: Context): Long {
        val p = prefs(ctx)
        val rx = max(0L, p.getLong(KEY_LAST_IFACE_RX, 0L) - p.getLong(KEY_BASELINE_RX, 0L))
        val tx = max(0L, p.getLong(KEY_LAST_IFACE_TX, 0L) - p.getLong(KEY_BASELINE_TX, 0L))
        return rx + tx
    }

    /** Live session total including the in-flight segment. */
    private fun liveSessionBytesLocked(ctx: Context): Long {
        val p = prefs(ctx)
        val acc = p.getLong(KEY_SESSION_ACC_RX, 0L) + p.getLong(KEY_SESSION_ACC_TX, 0L)
        return acc + liveUncommittedBytesLocked(ctx)
    }

    /**
     * Logs the interface list once per process, then reads the first source that reports any
     * bytes.
     */
    private fun readVpnBytes(ctx: Context): TunBytes {
        maybeLogIfacesOnce(ctx)

        // Prefer VPN network link counters, then named tun links, then /proc/net/dev.
        val vpn = readViaVpnNetwork(ctx)
        // Each source falls through when both counts are zero, so an idle link reading 0/0 is
        // treated the same as an unavailable one.
        if (vpn.rx > 0L || vpn.tx > 0L) return vpn

        val named = readNamedTunViaTrafficStats()
        if (named.rx > 0L || named.tx > 0L) return named

        val proc = readTunBytesFromProc()
        if (proc.rx > 0L || proc.tx > 0L) return proc

        // Every source read zero, so this returns zero on both sides.
        return vpn
    }

    /** Secondary: sum TrafficStats on VPN-like interface names (plus tun0/tun1). */
    private fun readNamedTunViaTrafficStats(): TunBytes {
        var rx = 0L; var tx = 0L; var any = false
        try {
            val names = linkedSetOf<String>()
            try {
                NetworkInterface.getNetworkInterfaces()?.let { en ->
                    for (ni in Collections.list(en)) {
                        val n = ni.name ?: continue
                        if (isVpnLikeIface(n)) names.add(n)
                    }
                }
            } catch (_: Exception) { /* best effort */ }
            // tun0 and tun1 are probed even when enumeration missed them; the linked set keeps an
            // enumerated tun0 from being summed twice.
            names.add("tun0"); names.add("tun1")
            for (name in names) {
                if (!isVpnLikeIface(name)) continue
                val r = TrafficStats.getRxBytes(name)
                val t = TrafficStats.getTxBytes(name)
                // A negative result means no counter for that name, and the name is skipped; if
                // none are usable the result is zero.
                if (r >= 0 && t >= 0) { rx += r; tx += t; any = true }
            }
        } catch (_: Exception) { return TunBytes(0L, 0L) }
        return if (any) TunBytes(rx, tx) else TunBytes(0L, 0L)
    }

    private fun isVpnLikeIface(name: String): Boolean {
        val n = name.lowercase(Locale.US)
        // Prefix match ignores case, so "wg0", "TUN1" and "vpn_x" all count.
        return n.startsWith("tun") || n.startsWith("vpn") || n.startsWith("pptp") ||
            n.startsWith("wg")
    }

    /** Sum RX/TX of VPN-like links straight from /proc/net/dev. */
    private fun readTunBytesFromProc(): TunBytes {
        var rx = 0L
        var tx = 0L
        try {
            BufferedReader(FileReader("/proc/net/dev")).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    val trimmed = line.trim()
                    val colonIdx = trimmed.indexOf(':')
                    // The two header lines have no colon and are skipped; trimming matters because
                    // names are right-aligned with leading spaces.
                    if (colonIdx > 0) {
                        val name = trimmed.substring(0, colonIdx).trim()
                        if (isVpnLikeIface(name)) {
                            // Each /proc/net/dev line reads "name: <8 receive fields> <8 transmit
                            // fields>", so field 0 is received bytes and field 8 is transmitted
                            // bytes.
                            val fields = trimmed.substring(colonIdx + 1).trim().split(Regex("\\s+"))
                            if (fields.size >= 9) {
                                rx += fields[0].toLongOrNull() ?: 0L   // bytes received
                                tx += fields[8].toLongOrNull() ?: 0L  // bytes transmitted
                            }
                        }
                    }
                    line = reader.readLine()
                }
            }
        } catch (_: Exception) {
            // Any read or parse failure yields zero, so the caller falls through to its fallback.
            return TunBytes(0L, 0L)
        }
        return TunBytes(rx, tx)
    }

    private fun readViaVpnNetwork(ctx: Context): TunBytes {
        return try {
            val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return TunBytes(0L, 0L)
            var rx = 0L; var tx = 0L; var any = false
            for (net in cm.allNetworks) {
                val nc = cm.getNetworkCapabilities(net) ?: continue
                if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val iface = cm.getLinkProperties(net)?.interfaceName ?: continue
                val r = TrafficStats.getRxBytes(iface); val t = TrafficStats.getTxBytes(iface)
                // TrafficStats.UNSUPPORTED is -1. Counters from every VPN network are summed.
                if (r == TrafficStats.UNSUPPORTED.toLong() || t == TrafficStats.UNSUPPORTED.toLong()) continue
                if (r < 0 || t < 0) continue
                rx += r; tx += t; any = true
            }
            if (any) TunBytes(rx, tx) else TunBytes(0L, 0L)
        } catch (_: Exception) { TunBytes(0L, 0L) }
    }

    private fun maybeLogIfacesOnce(ctx: Context) {
        // compareAndSet lets only the first caller through.
        if (!ifacesLogged.compareAndSet(false, true)) return
        try {
            val netIfaces = mutableListOf<String>()
            try {
                NetworkInterface.getNetworkInterfaces()?.let { en ->
                    for (ni in Collections.list(en)) netIfaces.add(ni?.name ?: continue)
                }
            } catch (_: Exception) { /* ignore */ }

            val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val vpnLinks = mutableListOf<String>()
            cm?.allNetworks?.forEach { net ->
                val nc = cm.getNetworkCapabilities(net) ?: return@forEach
                if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@forEach
                val name = cm.getLinkProperties(net)?.interfaceName ?: return@forEach
                vpnLinks.add(name)
            }
            Log.i(
                TAG,
                "$BUILD_MARKER ifaces=${netIfaces.joinToString(",")} " +
                    "vpnLink=${vpnLinks.joinToString(",")}",
            )
        } catch (e: Exception) {
            Log.w(TAG, "$BUILD_MARKER iface log failed: ${e.message}")
        }
    }
    private fun readBattery(ctx: Context): BatteryReading {
        return try {
            val bm = ctx.applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                ?: return BatteryReading(-1, Int.MIN_VALUE)
            val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val uah = try {
                // May be unavailable — percent-only fallback then.
                bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            } catch (_: Exception) {
                Int.MIN_VALUE
            }
            BatteryReading(
                pct = if (pct in 0..100) pct else -1,
                uah = if (uah != Int.MIN_VALUE && uah >= 0) uah else Int.MIN_VALUE,
            )
        } catch (_: Exception) {
            BatteryReading(-1, Int.MIN_VALUE)
        }
    }

    private fun batteryDeltaLocked(ctx: Context): BatteryDelta {
        val p = prefs(ctx)
        if (!p.getBoolean(KEY_BATTERY_START_VALID, false)) {
            return BatteryDelta(null, null, "старт сессии без %")
        }
        val startPct = p.getInt(KEY_BATTERY_START_PCT, -1)
        if (startPct < 0) return BatteryDelta(null, null, "нет BATTERY_PROPERTY_CAPACITY")
        val now = readBattery(ctx)
        if (now.pct < 0) return BatteryDelta(null, null, "нет текущего %")
        // Negative while draining. Example: start 80, now 72 gives -8.
        val delta = now.pct - startPct

        val startUah = p.getInt(KEY_BATTERY_START_UAH, Int.MIN_VALUE)
        // mAh is given only when the charge counter dropped, so while charging it is null.
        val consumed = if (startUah != Int.MIN_VALUE && now.uah != Int.MIN_VALUE &&
            startUah > 0 && now.uah >= 0 && startUah >= now.uah
        ) {
            // uAh to mAh. Example: 2,450,000 down to 2,400,000 gives 50.0 mAh.
            val mah = (startUah - now.uah) / 1000.0
            // Drops under 0.5 mAh are reported as unavailable.
            if (mah >= 0.5) mah else null
        } else null

        return BatteryDelta(delta, consumed, "Δ% с начала сессии")
    }

    private data class TunBytes(val rx: Long, val tx: Long)
    private data class BatteryReading(val pct: Int, val uah: Int)
    private data class BatteryDelta(
        val deltaPct: Int?,
        val consumedMah: Double?,
        val note: String,
    )

    private fun formatSignedPct(pct: Int): String = when {
        pct > 0 -> "+$pct%"
        pct < 0 -> "−${-pct}%"
        else -> "0%"
    }

    private fun recoverOrphanLocked(ctx: Context) {
        val p = prefs(ctx)
        if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) return
        // A running service keeps the session open.
        if (AntiblockVpnService.isRunning()) return
        // Time since the last checkpoint of a dead process is not counted.
        p.edit().putLong(KEY_LAST_PERSIST_ELAPSED, 0L).apply()
        finalizeSessionLocked(ctx)
    }
}

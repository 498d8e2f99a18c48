/*
 * Tracks VPN traffic and connected time in a private SharedPreferences file, keeping all-time byte
 * and duration totals plus per-session accumulators that outlive the process. startSession pins a
 * byte baseline to the current interface counters. accumulateUsage later samples again and banks
 * the difference between the latest sample and the baseline. rebaseSession, resetBaseline and
 * stopSession bank usage before moving or clearing that baseline. sampleTraffic tries several
 * counter sources in turn, and resetBaseline, startSession and rebaseSession serialize on one lock
 * while stopSession and accumulateUsage do not take it.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.io.BufferedReader
import java.io.FileReader
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object VpnUsageStats {
    /**
     * Name of the preferences file that holds every key below.
     */
    private const val PREF = "vpn_usage_stats"

    /**
     * All-time totals across sessions; they only grow by non-negative amounts and stopSession
     * leaves them untouched.
     */
    private const val KEY_ALL_RX = "all_rx"
    private const val KEY_ALL_TX = "all_tx"
    private const val KEY_ALL_DURATION_MS = "all_duration_ms"

    /**
     * Session state; the start times are written only when startSession opens a new session.
     */
    private const val KEY_SESSION_ACTIVE = "session_active"
    private const val KEY_SESSION_START_ELAPSED = "session_start_elapsed"
    private const val KEY_SESSION_START_WALL = "session_start_wall"
    private const val KEY_SESSION_ACC_RX = "session_acc_rx"
    private const val KEY_SESSION_ACC_TX = "session_acc_tx"
    /**
     * Counter value up to which traffic has already been banked; the unbanked usage is the last
     * sample minus this baseline.
     */
    private const val KEY_BASELINE_RX = "baseline_rx"
    private const val KEY_BASELINE_TX = "baseline_tx"
    /**
     * Most recent counter sample, written by accumulateUsage and setBaseline and used by
     * sampleTraffic as its final fallback reading.
     */
    private const val KEY_LAST_IFACE_RX = "last_iface_rx"
    private const val KEY_LAST_IFACE_TX = "last_iface_tx"
    /**
     * Elapsed-realtime mark from which accumulateDuration measures the next slice of connected
     * time; 0 means nothing is being timed.
     */
    private const val KEY_LAST_PERSIST_ELAPSED = "last_persist_elapsed"

    /**
     * Battery state captured when a session opens; the valid flag is false when no percentage was
     * read and after stopSession.
     */
    private const val KEY_BATTERY_START_PCT = "battery_start_pct"
    private const val KEY_BATTERY_START_UAH = "battery_start_uah"
    private const val KEY_BATTERY_START_VALID = "battery_start_valid"

    /**
     * Serializes the read-modify-write sequences of resetBaseline, startSession and rebaseSession
     * on the shared preferences.
     */
    private val lock = Any()

    /**
     * Banks usage up to a fresh sample, then zeroes baseline and last sample, so the next
     * accumulateUsage counts the whole counter as new traffic: a later sample of 500 received
     * bytes adds 500.
     */
    fun resetBaseline(ctx: Context) {
        synchronized(lock) {
            if (!prefs(ctx).getBoolean(KEY_SESSION_ACTIVE, false)) return
            accumulateUsage(ctx)
            prefs(ctx).edit()
                .putLong(KEY_BASELINE_RX, 0L)
                .putLong(KEY_BASELINE_TX, 0L)
                .putLong(KEY_LAST_IFACE_RX, 0L)
                .putLong(KEY_LAST_IFACE_TX, 0L)
                .apply()
        }
    }

    /**
     * Opens a session if none is active, or keeps one that is active with the tunnel up, and in
     * both cases ends with the baseline pinned to a fresh sample so bytes already on the counters
     * are not counted.
     */
    fun startSession(svc: AntiblockVpnService) {
        synchronized(lock) {
            // A session left active while the tunnel is down is closed before starting anew.
            if (prefs(svc).getBoolean(KEY_SESSION_ACTIVE, false) && !AntiblockVpnService.tunnelUp) {
                stopSession(svc)
            }
            val p = prefs(svc)
            val now = SystemClock.elapsedRealtime()
            // A session still active here survived with the tunnel up; its usage is banked first
            // so that moving the baseline below loses nothing.
            if (p.getBoolean(KEY_SESSION_ACTIVE, false)) {
                accumulateUsage(svc)
            }
            val traffic = sampleTraffic(svc)
            // New session: accumulators start at zero and the duration clock starts now.
            if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) {
                val battery = readBattery(svc)
                p.edit()
                    .putBoolean(KEY_SESSION_ACTIVE, true)
                    .putLong(KEY_SESSION_START_ELAPSED, now)
                    .putLong(KEY_SESSION_START_WALL, System.currentTimeMillis())
                    .putLong(KEY_SESSION_ACC_RX, 0L)
                    .putLong(KEY_SESSION_ACC_TX, 0L)
                    .putLong(KEY_LAST_PERSIST_ELAPSED, now)
                    .putBoolean(KEY_BATTERY_START_VALID, battery.percent >= 0)
                    .putInt(KEY_BATTERY_START_PCT, battery.percent)
                    .putInt(KEY_BATTERY_START_UAH, battery.chargeUah)
                    .apply()
            }
            // Runs for both the new and the continued session, leaving baseline equal to last
            // sample and thus zero unbanked bytes.
            setBaseline(svc, traffic)
        }
    }

    // Percent is -1 and the charge counter Int.MIN_VALUE when unavailable.
    private fun readBattery(ctx: Context): BatteryReading {
        return try {
            val bm = ctx.applicationContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            if (bm == null) {
                BatteryReading(-1, Int.MIN_VALUE)
            } else {
                val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                var uah = Int.MIN_VALUE
                // Read separately so a failing charge counter still leaves the percentage usable.
                try {
                    uah = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                } catch (_: Exception) {}
                // A capacity outside 0..100 becomes -1 and any negative charge counter becomes
                // Int.MIN_VALUE; e.g. a capacity of 101 is stored as -1.
                BatteryReading(
                    if (pct < 0 || pct >= 101) -1 else pct,
                    if (uah == Int.MIN_VALUE || uah < 0) Int.MIN_VALUE else uah
                )
            }
        } catch (_: Exception) {
            BatteryReading(-1, Int.MIN_VALUE)
        }
    }

    /**
     * Banks bytes and connected time for an active session, then sets the baseline to the last
     * sample so the next accumulation starts with nothing unbanked.
     */
    fun rebaseSession(ctx: Context) {
        synchronized(lock) {
            if (!prefs(ctx).getBoolean(KEY_SESSION_ACTIVE, false)) return
            accumulateUsage(ctx)
            accumulateDuration(ctx)
            // These reads see what accumulateUsage just applied, because apply() updates the
            // in-memory preferences immediately.
            val lastRx = prefs(ctx).getLong(KEY_LAST_IFACE_RX, 0L)
            val lastTx = prefs(ctx).getLong(KEY_LAST_IFACE_TX, 0L)
            prefs(ctx).edit()
                .putLong(KEY_BASELINE_RX, lastRx)
                .putLong(KEY_BASELINE_TX, lastTx)
                .putLong(KEY_LAST_IFACE_RX, lastRx)
                .putLong(KEY_LAST_IFACE_TX, lastTx)
                .apply()
        }
    }

    /**
     * Closes an active session after banking its bytes and time; it takes no lock itself, and when
     * called from startSession it runs under the lock already held there.
     */
    fun stopSession(svc: AntiblockVpnService) {
        val p = svc.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (!p.getBoolean(KEY_SESSION_ACTIVE, false)) return
        accumulateUsage(svc)
        accumulateDuration(svc)
        // Zeroing baseline, last sample and persist mark makes later accumulateUsage and
        // accumulateDuration calls add nothing until the next startSession; start times and
        // battery readings stay stored, marked stale by the valid flag.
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

    /**
     * For an active session, stores a fresh sample as the last sample, then adds last minus
     * baseline to the session and all-time totals and moves the baseline up. Example: baseline
     * 1000 and a new sample of 1800 received bytes adds 800 and leaves the baseline at 1800.
     */
    fun accumulateUsage(ctx: Context) {
        val p = prefs(ctx)
        // Both names open the same preferences file, so the shared code below reads what the
        // branch above applied.
        val session = prefs(ctx)
        if (session.getBoolean(KEY_SESSION_ACTIVE, false)) {
            val now = sampleTraffic(ctx)
            val prevRx = session.getLong(KEY_LAST_IFACE_RX, 0L)
            val prevTx = session.getLong(KEY_LAST_IFACE_TX, 0L)
            // Counters went backwards: bank what was counted so far and start from the new values.
            if ((now.rx < prevRx || now.tx < prevTx) && (prevRx > 0L || prevTx > 0L)) {
                // Example: baseline 1000, previous sample 1500, new sample 200 banks 500, sets
                // baseline and last to 200, and the shared code then finds a delta of 0. Requiring
                // a non-zero previous sample keeps a zeroed one, as after resetBaseline, from
                // counting as a drop; a drop can also come from a summed interface leaving
                // sampleTraffic's total.
                val baseRx = session.getLong(KEY_BASELINE_RX, 0L)
                val baseTx = session.getLong(KEY_BASELINE_TX, 0L)
                val sessionDeltaRx = (prevRx - baseRx).coerceAtLeast(0L)
                val sessionDeltaTx = (prevTx - baseTx).coerceAtLeast(0L)
                session.edit()
                    .putLong(KEY_SESSION_ACC_RX, session.getLong(KEY_SESSION_ACC_RX, 0L) + sessionDeltaRx)
                    .putLong(KEY_SESSION_ACC_TX, session.getLong(KEY_SESSION_ACC_TX, 0L) + sessionDeltaTx)
                    .putLong(KEY_ALL_RX, session.getLong(KEY_ALL_RX, 0L) + sessionDeltaRx)
                    .putLong(KEY_ALL_TX, session.getLong(KEY_ALL_TX, 0L) + sessionDeltaTx)
                    .putLong(KEY_BASELINE_RX, now.rx)
                    .putLong(KEY_BASELINE_TX, now.tx)
                    .putLong(KEY_LAST_IFACE_RX, now.rx)
                    .putLong(KEY_LAST_IFACE_TX, now.tx)
                    .apply()
            } else {
                // Usual case: only the last sample moves, and banking happens in the shared code
                // below.
                session.edit()
                    .putLong(KEY_LAST_IFACE_RX, now.rx)
                    .putLong(KEY_LAST_IFACE_TX, now.tx)
                    .apply()
            }
        }
        // Also runs without an active session; after stopSession every key read here is 0, so the
        // delta is 0.
        val lastRx = p.getLong(KEY_LAST_IFACE_RX, 0L)
        val lastTx = p.getLong(KEY_LAST_IFACE_TX, 0L)
        val baseRx = p.getLong(KEY_BASELINE_RX, 0L)
        val baseTx = p.getLong(KEY_BASELINE_TX, 0L)
        // The coercion keeps a baseline above the last sample from subtracting from the totals.
        val deltaRx = (lastRx - baseRx).coerceAtLeast(0L)
        val deltaTx = (lastTx - baseTx).coerceAtLeast(0L)
        val edit = p.edit()
            .putLong(KEY_SESSION_ACC_RX, p.getLong(KEY_SESSION_ACC_RX, 0L) + deltaRx)
            .putLong(KEY_SESSION_ACC_TX, p.getLong(KEY_SESSION_ACC_TX, 0L) + deltaTx)
            .putLong(KEY_BASELINE_RX, lastRx)
            .putLong(KEY_BASELINE_TX, lastTx)
        // All-time totals are rewritten only when something was counted; accumulators and baseline
        // are rewritten every time.
        if (deltaRx > 0L || deltaTx > 0L) {
            edit.putLong(KEY_ALL_RX, p.getLong(KEY_ALL_RX, 0L) + deltaRx)
                .putLong(KEY_ALL_TX, p.getLong(KEY_ALL_TX, 0L) + deltaTx)
        }
        edit.apply()
    }

    /**
     * Adds the elapsed time since the persist mark to the all-time duration and moves the mark to
     * now; both callers check first that a session is active.
     */
    private fun accumulateDuration(ctx: Context) {
        val p = prefs(ctx)
        val now = SystemClock.elapsedRealtime()
        val last = p.getLong(KEY_LAST_PERSIST_ELAPSED, 0L)
        // A mark of 0 adds nothing. elapsedRealtime restarts at boot, so a mark stored before a
        // reboot can exceed now, and the coercion then adds 0 instead of a negative value.
        val delta = if (last > 0L) (now - last).coerceAtLeast(0L) else 0L
        p.edit()
            .putLong(KEY_ALL_DURATION_MS, p.getLong(KEY_ALL_DURATION_MS, 0L) + delta)
            .putLong(KEY_LAST_PERSIST_ELAPSED, now)
            .apply()
    }

    /**
     * Setting baseline and last sample to the same reading leaves the unbanked delta at zero.
     */
    private fun setBaseline(svc: AntiblockVpnService, t: TunBytes) {
        val p = prefs(svc)
        p.edit()
            .putLong(KEY_BASELINE_RX, t.rx)
            .putLong(KEY_BASELINE_TX, t.tx)
            .putLong(KEY_LAST_IFACE_RX, t.rx)
            .putLong(KEY_LAST_IFACE_TX, t.tx)
            .apply()
    }

    // Tries VPN link interfaces, then tun-like interface names, then /proc/net/dev,
    // and finally falls back to the last stored counters.
    private fun sampleTraffic(ctx: Context): TunBytes {
        // compareAndSet lets one caller per process log the interface names and VPN-transport
        // links; nothing below uses these lists.
        if (ifaceLogged.compareAndSet(false, true)) {
            try {
                val names = ArrayList<String>()
                try {
                    NetworkInterface.getNetworkInterfaces()?.let { en ->
                        for (iface in Collections.list(en)) {
                            val n = iface.name ?: continue
                            names.add(n)
                        }
                    }
                } catch (_: Exception) {}
                val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                val vpnLinks = ArrayList<String>()
                if (cm != null) {
                    @Suppress("DEPRECATION")
                    for (network in cm.allNetworks) {
                        val caps = cm.getNetworkCapabilities(network) ?: continue
                        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                        val lp = cm.getLinkProperties(network) ?: continue
                        val iface = lp.interfaceName ?: continue
                        vpnLinks.add(iface)
                    }
                }
                Log.i(
                    "VpnUsageStats",
                    "20260814-VPN-STATS-NL-V4|APK-PLATFORM-API-GUARDS-V1|APK-USAGE-UNAVAILABLE-SAMPLE-V1 ifaces=" +
                        names.joinToString(",") + " vpnLink=" + vpnLinks.joinToString(",")
                )
            } catch (e: Exception) {
                Log.w(
                    "VpnUsageStats",
                    "20260814-VPN-STATS-NL-V4|APK-PLATFORM-API-GUARDS-V1|APK-USAGE-UNAVAILABLE-SAMPLE-V1 iface log failed: " +
                        e.message
                )
            }
        }
        var fromVpnCaps: TunBytes? = null
        // First source, on Android 12 (API 31) and later: the per-interface TrafficStats counters
        // of every network with VPN transport, summed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                if (cm != null) {
                    var rx = 0L
                    var tx = 0L
                    var any = false
                    @Suppress("DEPRECATION")
                    for (network in cm.allNetworks) {
                        val caps = cm.getNetworkCapabilities(network) ?: continue
                        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                        val lp = cm.getLinkProperties(network) ?: continue
                        val iface = lp.interfaceName ?: continue
                        val drx = TrafficStats.getRxBytes(iface)
                        val dtx = TrafficStats.getTxBytes(iface)
                        // Interfaces reporting UNSUPPORTED or a negative count are skipped, not
                        // added to the sum.
                        if (drx == TrafficStats.UNSUPPORTED.toLong() || dtx == TrafficStats.UNSUPPORTED.toLong()) continue
                        if (drx < 0L || dtx < 0L) continue
                        rx += drx
                        tx += dtx
                        any = true
                    }
                    if (any) {
                        fromVpnCaps = TunBytes(rx, tx)
                    }
                }
            } catch (_: Exception) {}
        }
        // A source wins here only if it shows some traffic; all-zero readings are kept for the
        // choice at the end.
        if (fromVpnCaps != null && (fromVpnCaps.rx > 0L || fromVpnCaps.tx > 0L)) {
            return fromVpnCaps
        }
        // Second source: enumerated interfaces with VPN-like names, plus tun0 and tun1 added even
        // when not enumerated; the set counts a listed tun0 once.
        var viaStaticTunTotal: TunBytes? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val candidates = LinkedHashSet<String>()
                try {
                    NetworkInterface.getNetworkInterfaces()?.let { en ->
                        while (en.hasMoreElements()) {
                            val iface = en.nextElement()
                            val n = iface.name ?: continue
                            if (!isVpnInterface(n)) continue
                            candidates.add(n)
                        }
                    }
                } catch (_: Exception) {}
                candidates.add("tun0")
                candidates.add("tun1")
                var rx = 0L
                var tx = 0L
                var any = false
                for (iface in candidates) {
                    if (!isVpnInterface(iface)) continue
                    val drx = TrafficStats.getRxBytes(iface)
                    val dtx = TrafficStats.getTxBytes(iface)
                    if (drx == TrafficStats.UNSUPPORTED.toLong() || dtx == TrafficStats.UNSUPPORTED.toLong()) continue
                    if (drx < 0L || dtx < 0L) continue
                    rx += drx
                    tx += dtx
                    any = true
                }
                if (any) {
                    viaStaticTunTotal = TunBytes(rx, tx)
                }
            } catch (_: Exception) {}
        }
        if (viaStaticTunTotal != null && (viaStaticTunTotal.rx > 0L || viaStaticTunTotal.tx > 0L)) {
            return viaStaticTunTotal
        }
        var viaProcTun: TunBytes? = null
        // Third source, on any API level: the kernel's /proc/net/dev table, summing the rows with
        // VPN-like names.
        try {
            viaProcTun = BufferedReader(FileReader("/proc/net/dev")).use { br ->
                var line = br.readLine()
                var rx = 0L
                var tx = 0L
                var any = false
                while (line != null) {
                    val l = line.trim()
                    val colon = l.indexOf(':')
                    // Header lines carry no colon and are skipped; the interface name is the text
                    // before the first colon.
                    if (colon > 0) {
                        val name = l.substring(0, colon).trim()
                        if (isVpnInterface(name)) {
                            val rest = l.substring(colon + 1).trim()
                            // Field 0 is received bytes, field 8 transmitted bytes.
                            val parts = rest.split(Regex("\\s+"))
                            // Rows with fewer than nine fields, unparsable numbers or negative
                            // counts are ignored.
                            if (parts.size >= 9) {
                                val rxBytes = parts[0].toLongOrNull()
                                val txBytes = parts[8].toLongOrNull()
                                if (rxBytes != null && txBytes != null && rxBytes >= 0L && txBytes >= 0L) {
                                    rx += rxBytes
                                    tx += txBytes
                                    any = true
                                }
                            }
                        }
                    }
                    line = br.readLine()
                }
                if (any) TunBytes(rx, tx) else null
            }
        } catch (_: Exception) {}
        if (viaProcTun != null && (viaProcTun.rx > 0L || viaProcTun.tx > 0L)) {
            return viaProcTun
        }
        // No source showed traffic: the VPN-capability reading is preferred even though it is all
        // zeros.
        if (fromVpnCaps != null) {
            return fromVpnCaps
        }
        // Example: below API 31 both earlier sources are null, so an all-zero /proc reading is
        // returned; if /proc had no VPN rows either, the stored last sample comes back and
        // accumulateUsage stores the same value again.
        if (viaStaticTunTotal == null) {
            if (viaProcTun != null) {
                return viaProcTun
            }
            val p = prefs(ctx)
            return TunBytes(
                rx = p.getLong(KEY_LAST_IFACE_RX, 0L),
                tx = p.getLong(KEY_LAST_IFACE_TX, 0L)
            )
        }
        // Reached only when the name-based source read VPN interfaces that all showed zero and
        // neither of the other two sources found traffic.
        return viaStaticTunTotal
    }

    /**
     * Set once the diagnostic interface log has been written and never cleared.
     */
    private val ifaceLogged = AtomicBoolean(false)

    /**
     * Case-insensitive prefix match on tun, vpn, pptp or wg; Locale.US keeps the lowercasing
     * independent of the device locale.
     */
    private fun isVpnInterface(name: String): Boolean {
        val n = name.lowercase(Locale.US)
        return n.startsWith("tun") || n.startsWith("vpn") || n.startsWith("pptp") || n.startsWith("wg")
    }

    /**
     * Resolved through the application context, so callers passing a service share the same
     * preferences file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

}

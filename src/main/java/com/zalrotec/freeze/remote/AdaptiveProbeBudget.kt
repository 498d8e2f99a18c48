/*
 * Keeps per-transport latency histories (wifi, cell, eth) and DPI-cut counters, and turns them
 * into an adaptive socket timeout. Callers bind a context first, so state loads once from shared
 * preferences. After that, each record call updates the in-memory deques and counters under one
 * lock and rewrites the whole JSON snapshot. observeProbeDetail sorts a probe's error text into
 * either a DPI counter bump or a latency sample, and budgetMs scales the bucket's 95th percentile
 * into a clamped timeout. Entries older than 24 hours are cleared lazily on access and skipped on
 * load and save.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayDeque
import kotlin.math.roundToInt

/** Per-network adaptive probe budget — bounded ring of probe latencies. */
object AdaptiveProbeBudget {
    const val BUILD_MARKER = "APK-ADAPTIVE-BUDGET-V2"

    private const val TAG = "AdaptiveProbeBudget"
    private const val PREFS = "antiblock"
    private const val KEY_SAMPLES = "adaptive_probe_samples_v2"
    /**
     * Each bucket keeps at most the 24 newest samples; the oldest is evicted first.
     */
    private const val SAMPLE_MAX = 24
    /**
     * 24 hours in ms, applied separately to a bucket and to its DPI counter, each measured from
     * its own last write.
     */
    private const val TTL_MS = 24L * 60L * 60L * 1000L
    /**
     * Scales p95 into the budget; for example, a p95 of 800 ms gives 2000 ms before clamping.
     */
    private const val P95_MULT = 2.5
    /**
     * Below 3 samples, budgetMs ignores history and uses the fixed wide-start values that follow.
     */
    private const val WIDE_START_MIN_N = 3
    private const val WIDE_START_CELL_MS = 5000
    private const val WIDE_START_WIFI_MS = 5500

    /** Application context bound via [bind]. */
    @Volatile private var appCtx: Context? = null

    /** Accepted latency range; samples outside it are ignored. */
    private const val SAMPLE_MIN_MS = 1L
    private const val SAMPLE_MAX_MS = 60_000L

    /**
     * Guards every deque, counter and timestamp below; all reads and writes of them happen inside
     * synchronized(lock).
     */
    private val lock = Any()
    /**
     * Set before reading prefs, so a missing, empty or corrupt stored value is never re-read.
     */
    @Volatile private var loaded = false
    private val wifiMs = ArrayDeque<Long>()
    private val cellMs = ArrayDeque<Long>()
    private val ethMs = ArrayDeque<Long>()
    /**
     * Time of the last sample per bucket; 0 means the bucket holds no live samples.
     */
    private var wifiSavedAtMs = 0L
    private var cellSavedAtMs = 0L
    private var ethSavedAtMs = 0L
    /**
     * DPI counters have their own timestamps, so they expire independently of latency samples.
     */
    private var wifiDpiResets = 0
    private var cellDpiResets = 0
    private var ethDpiResets = 0
    private var wifiDpiSavedAtMs = 0L
    private var cellDpiSavedAtMs = 0L
    private var ethDpiSavedAtMs = 0L

    /**
     * Until this runs, record calls still update memory but nothing is loaded or persisted.
     */
    fun bind(ctx: Context) {
        val app = ctx.applicationContext
        appCtx = app
        ensureLoaded(app!!)
    }

    /**
     * Returns "unknown" when unbound or when the snapshot throws; the record methods ignore that
     * key.
     */
    fun currentNet(): String {
        val ctx = appCtx ?: return "unknown"
        return try {
            normalizeNet(NetworkState.snapshot(ctx).transport)
        } catch (e: Exception) {
            "unknown"
        }
    }

    /** Heuristic DPI mid-stream RST / handshake cut — never feeds p95. */
    fun isDpiCutDetail(detail: String): Boolean {
        // Lowercased so matching ignores case; "SSLHandshakeException: Connection reset" counts as
        // a DPI cut via the next two checks.
        val d = detail.lowercase()
        if (d.contains("sslhandshakeexception") && d.contains("connection closed")) return true
        if (d.contains("sslhandshakeexception") && d.contains("connection reset")) return true
        if (d.contains("sslhandshakeexception") && (d.contains("eofexception") || d.contains("connection abort"))) return true
        if (d.contains("dpi") && (d.contains("rst") || d.contains("reset") || d.contains("cut"))) return true
        return false
    }

        /** Connection-reset latency stalls allowed into p95 (never handshake/DPI). */
        fun isRstLatencyDetail(detail: String): Boolean {
                // Checked first so a handshake reset, which also contains "connection reset",
                // never becomes a latency sample.
                if (isDpiCutDetail(detail)) return false
                val d = detail.lowercase()
                return d.contains("connection reset") ||
                    d.contains("connectionreset") ||
                    d.contains("econnreset") ||
                    (d.contains("socketexception") && d.contains("reset"))
        }

        /** Routes a probe outcome to DPI-reset or latency-sample tracking. */
        fun observeProbeDetail(net: String, ms: Long, detail: String, ok: Boolean = false, late: Boolean = false) {
                // A DPI match wins even when ok or late is true; such a probe only bumps the
                // counter.
                if (isDpiCutDetail(detail)) {
                        recordDpiReset(net)
                        return
                }
                // A failed probe counts as a sample only when late or a plain reset; other errors
                // are dropped.
                if (ok || late || isRstLatencyDetail(detail)) {
                        recordSample(net, ms, late = late)
                        if (!ok && isRstLatencyDetail(detail)) {
                                Log.i(TAG, "ADAPT rst-sample: net=${normalizeNet(net)} ms=$ms")
                        }
                }
        }

    /** Record a probe latency for the given transport. */
    fun recordSample(net: String, ms: Long, late: Boolean = false) {
        // Values of 0 or below, or above 60 s, are dropped silently.
        if (ms !in SAMPLE_MIN_MS..SAMPLE_MAX_MS) return
        val key = normalizeNet(net)
        // Other unrecognized keys get past this check, but bucketFor returns null for them, so
        // nothing is stored.
        if (key == "unknown" || key == "none") return
        val ctx = appCtx
        synchronized(lock) {
            if (ctx != null) ensureLoadedLocked(ctx)
            // Expiry runs before the append so a day-old bucket is cleared rather than mixed with
            // the fresh sample.
            expireIfStaleLocked(key)
            val bucket = bucketFor(key) ?: return
            bucket.addLast(ms)
            while (bucket.size > SAMPLE_MAX) bucket.removeFirst()
            // Restarts the TTL for the whole bucket, so all its samples expire together, 24 h
            // after the newest.
            touchSavedAt(key)
            // Every sample rewrites the full JSON; apply() writes it asynchronously.
            if (ctx != null) persistLocked(ctx)
        }
        if (late) {
            // Count is read after the lock is released, so it may include samples recorded
            // concurrently.
            Log.i(TAG, "ADAPT late-success: net=$key ms=$ms n=${sampleCount(key)}")
        }
    }

    /** DPI-cut / DPI-RST — never a success sample in p95; counted per transport. */
    fun recordDpiReset(net: String) {
        val key = normalizeNet(net)
        if (key == "unknown" || key == "none") return
        val ctx = appCtx
        val n: Int
        synchronized(lock) {
            if (ctx != null) ensureLoadedLocked(ctx)
            expireIfStaleLocked(key)
            // For keys outside eth/cell/wifi, the else branch returns from the function, skipping
            // persistence and the log.
            n = when (key) {
                "eth" -> ++ethDpiResets
                "cell" -> ++cellDpiResets
                "wifi" -> ++wifiDpiResets
                else -> return
            }
            // Each reset restarts the counter's 24 h clock.
            setDpiSavedAt(key, System.currentTimeMillis())
            if (ctx != null) persistLocked(ctx)
        }
        Log.i(TAG, "ADAPT dpi-reset: net=$key count=$n (excluded from p95)")
    }

    /**
     * Reads memory only and never loads prefs, so it relies on bind having run.
     */
    fun dpiResetCount(net: String): Int {
        val key = normalizeNet(net)
        synchronized(lock) {
            expireIfStaleLocked(key)
            return when (key) {
                "eth" -> ethDpiResets
                "cell" -> cellDpiResets
                "wifi" -> wifiDpiResets
                else -> 0
            }
        }
    }

    /**
     * Adaptive socket timeout in ms: clamp(p95 × 2.5, floor, ceil) when n≥3.
     * Cold / sparse history → wide start of 5s on cell, 5.5s otherwise.
     */
    fun budgetMs(net: String, floor: Int, ceil: Int, log: ((String) -> Unit)? = null): Int {
        val key = normalizeNet(net)
        val ctx = appCtx
        var n: Int
        var p95: Long?
        val latencyAgeSec: Long
        val dpiN: Int
        synchronized(lock) {
            if (ctx != null) ensureLoadedLocked(ctx)
            expireIfStaleLocked(key)
            val bucket = bucketFor(key)
            n = bucket?.size ?: 0
            p95 = if (bucket == null || bucket.isEmpty()) null else p95Of(bucket)
            // Seconds since the newest sample, or -1 with no samples; clamped at 0 if the clock
            // moved backwards.
            latencyAgeSec = if (n > 0 && savedAt(key) > 0L) {
                ((System.currentTimeMillis() - savedAt(key)) / 1000L).coerceAtLeast(0L)
            } else {
                -1L
            }
            dpiN = when (key) {
                "eth" -> ethDpiResets
                "cell" -> cellDpiResets
                "wifi" -> wifiDpiResets
                else -> 0
            }
        }
        // A reversed floor and ceil are swapped instead of failing coerceIn.
        val lo = minOf(floor, ceil)
        val hi = maxOf(floor, ceil)
        // Example: cell with n=2 gives 5000, and a 3000..8000 range keeps it at 5000; n=10 with
        // p95=1200 gives 3000.
        val raw = if (n < WIDE_START_MIN_N) {
            wideStartMs(key)
        } else {
            val p = p95
            // With n of 3 or more the bucket is non-empty, so the null branch is only a fallback.
            if (p == null) wideStartMs(key) else (p.toDouble() * P95_MULT).roundToInt()
        }
        val budget = raw.coerceIn(lo, hi)
        val line = "ADAPT: net=$key p95=${p95 ?: 0} n=$n -> budget=$budget (floor $lo / ceil $hi)" +
            (if (dpiN > 0) " dpiRst=$dpiN" else "") +
            " scope=transport-history latencyAgeSec=$latencyAgeSec [$AGE_BUILD_MARKER]"
        try {
            // Log.i runs only when no sink is given; if the sink throws, the line still goes to
            // Log.i.
            log?.invoke(line) ?: Log.i(TAG, line)
        } catch (_: Exception) {
            Log.i(TAG, line)
        }
        return budget
    }

    fun sampleCount(net: String): Int {
        val key = normalizeNet(net)
        synchronized(lock) {
            expireIfStaleLocked(key)
            return bucketFor(key)?.size ?: 0
        }
    }

    private const val AGE_BUILD_MARKER = "APK-ADAPTIVE-AGE-V1"

    /**
     * Anything other than cell, including unknown, gets the 5500 ms start.
     */
    private fun wideStartMs(net: String): Int = when (net) {
        "cell" -> WIDE_START_CELL_MS
        else -> WIDE_START_WIFI_MS
    }

    /**
     * Blank input becomes "unknown"; other strings pass through unchanged and match no bucket.
     */
    private fun normalizeNet(transport: String): String = when (transport) {
        "wifi", "cell", "eth" -> transport
        else -> if (transport.isBlank()) "unknown" else transport
    }

    private fun bucketFor(net: String): ArrayDeque<Long>? = when (net) {
        "wifi" -> wifiMs
        "cell" -> cellMs
        "eth" -> ethMs
        else -> null
    }

    private fun touchSavedAt(net: String) {
        val now = System.currentTimeMillis()
        when (net) {
            "wifi" -> wifiSavedAtMs = now
            "cell" -> cellSavedAtMs = now
            "eth" -> ethSavedAtMs = now
        }
    }

    private fun savedAt(net: String): Long = when (net) {
        "wifi" -> wifiSavedAtMs
        "cell" -> cellSavedAtMs
        "eth" -> ethSavedAtMs
        else -> 0L
    }

    private fun setSavedAt(net: String, at: Long) {
        when (net) {
            "wifi" -> wifiSavedAtMs = at
            "cell" -> cellSavedAtMs = at
            "eth" -> ethSavedAtMs = at
        }
    }

    private fun dpiSavedAt(net: String): Long = when (net) {
        "wifi" -> wifiDpiSavedAtMs
        "cell" -> cellDpiSavedAtMs
        "eth" -> ethDpiSavedAtMs
        else -> 0L
    }

    private fun setDpiSavedAt(net: String, at: Long) {
        when (net) {
            "wifi" -> wifiDpiSavedAtMs = at
            "cell" -> cellDpiSavedAtMs = at
            "eth" -> ethDpiSavedAtMs = at
        }
    }

    private fun clearDpi(net: String) {
        when (net) {
            "wifi" -> wifiDpiResets = 0
            "cell" -> cellDpiResets = 0
            "eth" -> ethDpiResets = 0
        }
    }

    /**
     * Takes index floor((n-1)*0.95) of a sorted copy: 24 samples give index 21 (third largest),
     * and 3 samples give index 1 (the median).
     */
    private fun p95Of(bucket: ArrayDeque<Long>): Long {
        val sorted = bucket.sorted()
        val idx = ((sorted.size - 1).toDouble() * 0.95).toInt().coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    /**
     * Samples and DPI counts are checked against their own timestamps, so either can expire alone.
     */
    private fun expireIfStaleLocked(net: String) {
        val now = System.currentTimeMillis()
        val at = savedAt(net)
        if (at > 0L && now - at > TTL_MS) {
            bucketFor(net)?.clear()
            setSavedAt(net, 0L)
        }
        val dpiAt = dpiSavedAt(net)
        if (dpiAt > 0L && now - dpiAt > TTL_MS) {
            clearDpi(net)
            setDpiSavedAt(net, 0L)
        }
    }

    private fun ensureLoaded(ctx: Context) {
        synchronized(lock) { ensureLoadedLocked(ctx) }
    }

    /**
     * Reads the v2 key and falls back to adaptive_probe_samples_v1; writes only ever go to
     * KEY_SAMPLES.
     */
    private fun ensureLoadedLocked(ctx: Context) {
        if (loaded) return
        loaded = true
        try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_SAMPLES, null)
                ?: prefs.getString("adaptive_probe_samples_v1", null)
                ?: return
            val root = JSONObject(raw)
            loadNetLocked(root, "wifi", wifiMs)
            loadNetLocked(root, "cell", cellMs)
            loadNetLocked(root, "eth", ethMs)
        } catch (e: Exception) {
            // A parse failure leaves whatever buckets were filled before the exception.
            Log.w(TAG, "load samples failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Samples load only when savedAt is within the TTL; out-of-range values are skipped, and more
     * than 24 leave the last 24.
     */
    private fun loadNetLocked(root: JSONObject, net: String, bucket: ArrayDeque<Long>) {
        if (!root.has(net)) return
        val obj = root.optJSONObject(net) ?: return
        val now = System.currentTimeMillis()
        val savedAt = obj.optLong("savedAt", 0L)
        val arr = obj.optJSONArray("samples")
        if (savedAt > 0L && now - savedAt <= TTL_MS && arr != null) {
            bucket.clear()
            for (i in 0 until arr.length()) {
                val v = arr.optLong(i, -1L)
                if (v in SAMPLE_MIN_MS..SAMPLE_MAX_MS) {
                    bucket.addLast(v)
                    while (bucket.size > SAMPLE_MAX) bucket.removeFirst()
                }
            }
            setSavedAt(net, savedAt)
        }
        // A missing dpiSavedAt defaults to savedAt, so the counter shares the samples' age.
        val dpiAt = obj.optLong("dpiSavedAt", savedAt)
        if (dpiAt > 0L && now - dpiAt <= TTL_MS) {
            when (net) {
                "wifi" -> wifiDpiResets = obj.optInt("dpiResets", 0).coerceAtLeast(0)
                "cell" -> cellDpiResets = obj.optInt("dpiResets", 0).coerceAtLeast(0)
                "eth" -> ethDpiResets = obj.optInt("dpiResets", 0).coerceAtLeast(0)
            }
            setDpiSavedAt(net, dpiAt)
        }
    }

    /**
     * The snapshot is rebuilt from scratch, so transports with nothing live disappear from
     * storage.
     */
    private fun persistLocked(ctx: Context) {
        try {
            val root = JSONObject()
            writeNetLocked(root, "wifi", wifiMs, wifiSavedAtMs, wifiDpiResets)
            writeNetLocked(root, "cell", cellMs, cellSavedAtMs, cellDpiResets)
            writeNetLocked(root, "eth", ethMs, ethSavedAtMs, ethDpiResets)
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SAMPLES, root.toString())
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "persist samples failed: ${e.javaClass.simpleName}")
        }
    }

    private fun writeNetLocked(
        root: JSONObject,
        net: String,
        bucket: ArrayDeque<Long>,
        savedAt: Long,
        dpiResets: Int,
    ) {
        val now = System.currentTimeMillis()
        val dpiAt = dpiSavedAt(net)
        // A bucket counts as present only with samples, a nonzero timestamp and an age within the
        // TTL.
        val hasSamples = bucket.isNotEmpty() && savedAt > 0L && now - savedAt <= TTL_MS
        val hasDpi = dpiResets > 0 && dpiAt > 0L && now - dpiAt <= TTL_MS
        // Transports with neither live samples nor live DPI counts get no JSON entry.
        if (!hasSamples && !hasDpi) return
        val arr = JSONArray()
        if (hasSamples) bucket.forEach { arr.put(it) }
        // The half without live data gets zero markers, which the loader treats as absent.
        root.put(
            net,
            JSONObject()
                .put("savedAt", if (hasSamples) savedAt else 0L)
                .put("samples", arr)
                .put("dpiResets", if (hasDpi) dpiResets else 0)
                .put("dpiSavedAt", if (hasDpi) dpiAt else 0L),
        )
    }
}

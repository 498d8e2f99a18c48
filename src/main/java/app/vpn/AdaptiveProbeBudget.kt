/*
 * Keeps, for each of wifi, cell and eth, a rolling window of up to 24 probe round-trip times and a
 * count of DPI-style resets, each half expiring a day after its own latest write. onProbeResult
 * sorts each probe result: DPI signatures only raise the reset count, while successes, late
 * results and plain connection resets add a latency sample. Every recording step takes the shared
 * lock, lazily merges the persisted JSON from SharedPreferences once, expires stale data, mutates,
 * then rewrites the whole state. init must run first to set appContext; until then recordings stay
 * in memory only.
 */
package app.vpn

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayDeque
import java.util.Locale

object AdaptiveProbeBudget {
    /**
     * Set before the read is attempted, so a missing or unreadable store is never retried later in
     * the process.
     */
    @Volatile var samplesLoaded = false
    /**
     * Null until init; recordSample and recordDpiReset then skip load and persist, and
     * currentTransport reports "unknown".
     */
    @Volatile var appContext: Context? = null
    /**
     * 24 h = 86,400,000 ms.
     */
    private const val SAMPLE_EXPIRY_MS = 24 * 60 * 60 * 1000L

    fun init(context: Context) {
        appContext = context.applicationContext
        synchronized(lock) { loadSamples(appContext!!) }
    }

    /**
     * DPI is checked first so a handshake reset counts only as a reset and never as a sample.
     * Example: "SSLHandshakeException: connection reset" only raises the reset count. A failed,
     * not-late probe whose error is not a reset records nothing.
     */
    fun onProbeResult(transport: String, rttMs: Long, errorDetail: String, success: Boolean, late: Boolean) {
        if (isDpiBlockSignature(errorDetail)) {
            recordDpiReset(transport)
            return
        }
        if (success || late || isConnectionReset(errorDetail)) {
            recordSample(rttMs, transport, late)
            if (!success && isConnectionReset(errorDetail)) {
                Log.i("AdaptiveProbeBudget", "ADAPT rst-sample: net=${normalizeTransport(transport)} ms=$rttMs")
            }
        }
    }

    /**
     * Guards the deques, counters and timestamps below; the getters, setters and expireStale do
     * not lock, so callers hold it.
     */
    val lock = Any()
    val wifiSamples = ArrayDeque<Long>()
    val cellSamples = ArrayDeque<Long>()
    val ethSamples = ArrayDeque<Long>()
    /**
     * Time of the newest sample per transport; 0 means no live window.
     */
    var wifiSavedAt = 0L
    var cellSavedAt = 0L
    var ethSavedAt = 0L
    /**
     * Reset counts are kept apart from the latency deques so resets never enter the latency
     * window.
     */
    var wifiDpiResets = 0
    var cellDpiResets = 0
    var ethDpiResets = 0
    var wifiDpiSavedAt = 0L
    var cellDpiSavedAt = 0L
    var ethDpiSavedAt = 0L

    fun currentTransport(): String {
        return try {
            appContext?.let { normalizeTransport(AntiblockUtils.getNetworkState(it).transport) } ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * Blank becomes "unknown"; other unrecognised strings such as "none" pass through unchanged,
     * and samplesFor then returns null for them.
     */
    fun normalizeTransport(transport: String): String = when (transport) {
        "wifi" -> "wifi"
        "cell" -> "cell"
        "eth" -> "eth"
        else -> transport.ifBlank { "unknown" }
    }

    fun samplesFor(transport: String): ArrayDeque<Long>? = when (transport) {
        "wifi" -> wifiSamples
        "cell" -> cellSamples
        "eth" -> ethSamples
        else -> null
    }

    fun getSavedAt(transport: String): Long = when (transport) {
        "wifi" -> wifiSavedAt
        "cell" -> cellSavedAt
        "eth" -> ethSavedAt
        else -> 0L
    }

    /**
     * Unrecognised transports are ignored.
     */
    fun setSavedAt(value: Long, transport: String) {
        when (transport) {
            "wifi" -> wifiSavedAt = value
            "cell" -> cellSavedAt = value
            "eth" -> ethSavedAt = value
        }
    }

    fun getDpiSavedAt(transport: String): Long = when (transport) {
        "wifi" -> wifiDpiSavedAt
        "cell" -> cellDpiSavedAt
        "eth" -> ethDpiSavedAt
        else -> 0L
    }

    fun setDpiSavedAt(value: Long, transport: String) {
        when (transport) {
            "wifi" -> wifiDpiSavedAt = value
            "cell" -> cellDpiSavedAt = value
            "eth" -> ethDpiSavedAt = value
        }
    }

    // Drops samples and DPI reset counts that are older than a day.
    fun expireStale(transport: String) {
        // Expiry runs from the newest write, so a whole window survives while samples keep
        // arriving. Example: samples at t and t+23h are both kept until t+47h.
        val now = System.currentTimeMillis()

        val savedAt = getSavedAt(transport)
        if (savedAt > 0L && now - savedAt > SAMPLE_EXPIRY_MS) {
            samplesFor(transport)?.clear()
            setSavedAt(0L, transport)
        }
        val dpiAt = getDpiSavedAt(transport)
        if (dpiAt > 0L && now - dpiAt > SAMPLE_EXPIRY_MS) {
            when (transport) {
                "wifi" -> wifiDpiResets = 0
                "cell" -> cellDpiResets = 0
                "eth" -> ethDpiResets = 0
            }
            setDpiSavedAt(0L, transport)
        }
    }

    /**
     * Values outside 1..60,000 ms are dropped without logging.
     */
    fun recordSample(latencyMs: Long, transport: String, lateSuccess: Boolean) {
        if (latencyMs !in 1..60_000) return
        val key = normalizeTransport(transport)
        if (key == "unknown" || key == "none") return
        val ctx = appContext
        synchronized(lock) {
            // Loading must precede the append, because restoreSamples clears the deque and would
            // discard anything added first.
            if (ctx != null) loadSamples(ctx)
            expireStale(key)
            val dq = samplesFor(key) ?: return
            dq.addLast(latencyMs)
            // Caps the window at 24, evicting the oldest.
            while (dq.size > 24) dq.removeFirst()
            val now = System.currentTimeMillis()
            when (key) {
                "wifi" -> wifiSavedAt = now
                "cell" -> cellSavedAt = now
                "eth" -> ethSavedAt = now
            }
            if (ctx != null) persistSamples(ctx)
        }
        // The count is read again under the lock only to report the current window size in the
        // log.
        if (lateSuccess) {
            val currentKey = normalizeTransport(key)
            var currentCount = 0
            synchronized(lock) {
                expireStale(currentKey)
                val cur = samplesFor(currentKey)
                currentCount = cur?.size ?: 0
            }
            Log.i("AdaptiveProbeBudget", "ADAPT late-success: net=$key ms=$latencyMs n=$currentCount")
        }
    }

    /**
     * Each reset restarts the one-day lifetime of the whole count, not just the new reset.
     */
    fun recordDpiReset(transport: String) {
        val key = normalizeTransport(transport)
        if (key == "unknown" || key == "none") return
        val ctx = appContext
        var count = 0
        synchronized(lock) {
            if (ctx != null) loadSamples(ctx)
            expireStale(key)
            when (key) {
                "wifi" -> { wifiDpiResets += 1; count = wifiDpiResets }
                "cell" -> { cellDpiResets += 1; count = cellDpiResets }
                "eth" -> { ethDpiResets += 1; count = ethDpiResets }
                else -> return
            }
            setDpiSavedAt(System.currentTimeMillis(), key)
            if (ctx != null) persistSamples(ctx)
        }
        Log.i("AdaptiveProbeBudget", "ADAPT dpi-reset: net=$key count=$count (excluded from p95)")
    }

    /**
     * The final clause needs both "socketexception" and "reset", since && binds tighter than ||.
     */
    fun isConnectionReset(errorDetail: String): Boolean {
        if (isDpiBlockSignature(errorDetail)) return false
        val error = errorDetail.lowercase(Locale.ROOT)
        return error.contains("connection reset") ||
            error.contains("connectionreset") ||
            error.contains("econnreset") ||
            error.contains("socketexception") && error.contains("reset")
    }

    // TLS handshakes cut off mid-way, or errors explicitly tagged as DPI resets.
    fun isDpiBlockSignature(errorDetail: String): Boolean {
        val error = errorDetail.lowercase(Locale.ROOT)
        if (error.contains("sslhandshakeexception") && error.contains("connection closed")) return true
        if (error.contains("sslhandshakeexception") && error.contains("connection reset")) return true
        if (error.contains("sslhandshakeexception") && (error.contains("eofexception") || error.contains("connection abort"))) return true
        if (error.contains("dpi") && (error.contains("rst") || error.contains("reset") || error.contains("cut"))) return true
        return false
    }

    /**
     * Transports with neither fresh samples nor fresh resets are left out of the stored JSON;
     * failures only log.
     */
    fun persistSamples(context: Context) {
        try {
            val json = JSONObject()
            writeSamples(json, "wifi", wifiSamples, wifiSavedAt, wifiDpiResets)
            writeSamples(json, "cell", cellSamples, cellSavedAt, cellDpiResets)
            writeSamples(json, "eth", ethSamples, ethSavedAt, ethDpiResets)
            context.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                .edit().putString("adaptive_probe_samples_v2", json.toString()).apply()
        } catch (e: Exception) {
            Log.w("AdaptiveProbeBudget", "persist samples failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Keeps one fresh half even when the other is stale. Example: samples 30 h old but a reset 2 h
     * ago gives an empty samples array, savedAt 0, and the live reset count.
     */
    fun writeSamples(json: JSONObject, transport: String, samples: ArrayDeque<Long>, savedAt: Long, resets: Int) {
        val now = System.currentTimeMillis()
        val dpiAt = getDpiSavedAt(transport)
        val hasSamples = samples.isNotEmpty() && savedAt > 0L && now - savedAt <= SAMPLE_EXPIRY_MS
        val hasDpiResets = resets > 0 && dpiAt > 0L && now - dpiAt <= SAMPLE_EXPIRY_MS
        if (!hasSamples && !hasDpiResets) return
        val arr = JSONArray()
        if (hasSamples) samples.forEach { arr.put(it) }
        val entry = JSONObject()
            .put("savedAt", if (hasSamples) savedAt else 0L)
            .put("samples", arr)
            .put("dpiResets", if (hasDpiResets) resets else 0)
            .put("dpiSavedAt", if (hasDpiResets) dpiAt else 0L)
        json.put(transport, entry)
    }

    /**
     * The v2 key wins; the v1 key is read only when no v2 value exists.
     */
    fun loadSamples(context: Context) {
        if (samplesLoaded) return
        samplesLoaded = true
        try {
            val prefs = context.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
            val raw = prefs.getString("adaptive_probe_samples_v2", null)
                ?: prefs.getString("adaptive_probe_samples_v1", null) ?: return
            val json = JSONObject(raw)
            restoreSamples(json, "wifi", wifiSamples)
            restoreSamples(json, "cell", cellSamples)
            restoreSamples(json, "eth", ethSamples)
        } catch (e: Exception) {
            Log.w("AdaptiveProbeBudget", "load samples failed: ${e.javaClass.simpleName}")
        }
    }

    fun restoreSamples(json: JSONObject, transport: String, target: ArrayDeque<Long>) {
        if (!json.has(transport)) return
        val entry = json.optJSONObject(transport) ?: return
        val now = System.currentTimeMillis()
        val savedAt = entry.optLong("savedAt", 0L)
        val arr = entry.optJSONArray("samples")
        // A stale or missing window leaves the in-memory deque untouched rather than clearing it.
        if (savedAt > 0L && now - savedAt <= SAMPLE_EXPIRY_MS && arr != null) {
            target.clear()
            for (i in 0 until arr.length()) {
                val v = arr.optLong(i, -1L)
                if (v in 1..60_000) { target.addLast(v); while (target.size > 24) target.removeFirst() }
            }
            setSavedAt(savedAt, transport)
        }
        // Entries without dpiSavedAt reuse the samples' savedAt as the reset timestamp.
        val dpiAt = entry.optLong("dpiSavedAt", savedAt)
        if (dpiAt > 0L && now - dpiAt <= SAMPLE_EXPIRY_MS) {
            when (transport) {
                "wifi" -> wifiDpiResets = entry.optInt("dpiResets", 0).coerceAtLeast(0)
                "cell" -> cellDpiResets = entry.optInt("dpiResets", 0).coerceAtLeast(0)
                "eth" -> ethDpiResets = entry.optInt("dpiResets", 0).coerceAtLeast(0)
            }
            setDpiSavedAt(dpiAt, transport)
        }
    }
}

package app.vpn

import android.content.Context
import android.net.Network
import android.util.Log
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.NetworkState
import com.zalrotec.freeze.remote.VlessEngine
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * Pool of white entries: VLESS carriers that stay reachable when the mobile network lets only
 * whitelisted destinations through. Downloads the feed, merges it into the cached pool, keeps only
 * the entries that answer a TCP connect and ranks them.
 */
object WhitelistManager {

    private const val TAG = "WhitelistManager"
    private const val PREFS = "antiblock"
    private const val KEY_POOL = "whitelist_pool_v1"
    private const val KEY_FEED_AT = "whitelist_feed_at"
    private const val KEY_FAILS = "whitelist_fail_streak"
    private const val KEY_MERGED_AT = "whitelist_merged_at"
    private const val TCP_TIMEOUT_MS = 900

    /** Result of one pool refresh. */
    data class PoolRefresh(val poolSize: Int, val addedCount: Int, val contentChanged: Boolean, val fetched: Int)

    /** One entry parsed from a feed, with the feed it came from. */
    data class ParsedResult(val candidate: Candidate, val source: String, val ttlMs: Long)

    /** Probe history by entry URI. */
    val records = ConcurrentHashMap<String, ProbeRecord>()
    private val lock = Any()
    private val verifier = Executors.newFixedThreadPool(16, { r -> Thread(r, "wl-verify").apply { isDaemon = true } })

    @Volatile var addedCount = 0
    @Volatile var contentChanged = false
    @Volatile var connectionState = "unknown"
    val lastMergeAddedCount get() = addedCount
    val lastContentChanged get() = contentChanged

    fun parseEntry(raw: String): Candidate? {
        val line = raw.trim()
        val cfg = VlessEngine.parseVlessUri(line) ?: return null
        if (cfg.host.isBlank() || cfg.port !in 1..65535) return null
        val label = URLDecoder.decode(line.substringAfter('#', ""), "UTF-8").ifBlank { cfg.host }
        return Candidate(line, cfg.host.trim('[', ']'), cfg.port, cfg.type, cfg.security, cfg.flow == "xtls-rprx-vision", label)
    }

    /** The cached pool, in feed order. */
    fun listEntries(ctx: Context): List<Candidate> {
        val raw = prefs(ctx).getString(KEY_POOL, null) ?: return emptyList()
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        return (0 until arr.length()).mapNotNull { parseEntry(arr.optString(it)) }
    }

    fun getWhitelist(ctx: Context): List<Candidate> = listEntries(ctx)

    /** The pool's entry for [uri] (the same [VpnState.keyOf]), verified ones first; null when the pool has none. */
    fun findBestSource(ctx: Context, uri: String): Candidate? {
        val key = VpnState.keyOf(uri)
        return (getVerifiedWhitelist(ctx) + listEntries(ctx)).firstOrNull { VpnState.keyOf(it.uri) == key }
    }

    fun cached(ctx: Context): List<Candidate> = listEntries(ctx)

    /** Entries whose last TCP success is recent, best first. */
    fun getVerifiedWhitelist(ctx: Context): List<Candidate> {
        val recent = EntryPredicate(System.currentTimeMillis(), 0)
        // The pool holds only entries that answered its last merge; that time stands in for a record a restart lost.
        val mergedAt = ProbeRecord(prefs(ctx).getLong(KEY_MERGED_AT, 0L), 0L, 0L, null)
        return listEntries(ctx).filter { c -> recent(records[c.uri] ?: mergedAt) }.sortedBy { score(it) }
    }

    fun verifiedUris(ctx: Context): List<String> = getVerifiedWhitelist(ctx).map { it.uri }

    /** 0 for Reality with Vision, 1 for Reality, 2 for TLS, 3 for anything else. */
    @JvmStatic
    fun sortRank(c: Candidate): Int = when {
        c.security == "reality" && c.isVision -> 0
        c.security == "reality" -> 1
        c.security == "tls" -> 2
        else -> 3
    }

    /** Lower is better: the rank first, then the last TCP time (unmeasured entries last). */
    fun score(c: Candidate): Int = sortRank(c) * 10_000 + (records[c.uri]?.tcpMs ?: 9_999L).coerceIn(0L, 9_999L).toInt()

    /** Wi-Fi maintain: pulls the feed and verifies the pool. Returns pool size and entries that answered. */
    fun warmWorker(ctx: Context, dcHint: Int): Pair<Int, Int> {
        val r = refreshPool(ctx, dcHint, true)
        return r.poolSize to getVerifiedWhitelist(ctx).size
    }

    fun backgroundMaintain(ctx: Context, maxAgeMin: Int, timeoutMs: Int, force: Boolean): Pair<Int, Int> {
        if (!force && feedAgeMs(ctx) < maxAgeMin * 60_000L) return listEntries(ctx).size to getVerifiedWhitelist(ctx).size
        return warmWorker(ctx, 0)
    }

    /** Pulls the feed when [force] or when the pool is empty, then merges and verifies. */
    fun refreshPool(ctx: Context, dcHint: Int, force: Boolean): PoolRefresh =
        pull(ctx, force, TunnelUrlMapper(dcHint, ctx.applicationContext, 0L, LinkedHashSet(), Deadline(15_000L)))

    /** Reads the feed through [fetch] (feed URL to its [ParsedResult]s) and merges it. */
    private fun pull(ctx: Context, force: Boolean, fetch: (String) -> Any?): PoolRefresh {
        val before = listEntries(ctx)
        if (!force && before.isNotEmpty()) return PoolRefresh(before.size, 0, false, 0)
        // The feed sits on the API host the account client reads from this app's settings.
        AuthHelper.appContext = ctx.applicationContext
        val feedUrl = AuthHelper.buildApiUrl("/api/whitelist")
        @Suppress("UNCHECKED_CAST")
        val fetched = fetch(feedUrl) as List<ParsedResult>
        connectionState = if (fetched.isEmpty()) "feed-empty" else "feed-ok"
        val poolSize = merge(ctx, fetched.map { it.candidate })
        prefs(ctx).edit().putLong(KEY_FEED_AT, System.currentTimeMillis()).apply()
        return PoolRefresh(poolSize, addedCount, contentChanged, fetched.size)
    }

    fun refreshPoolIfStale(
        ctx: Context,
        freshnessMinutes: Int,
        umbrellaSilent: Boolean,
        cellular: Boolean,
        forcePull: Boolean,
        session: Boolean,
    ): PoolRefresh {
        val stale = forcePull || feedAgeMs(ctx) >= freshnessMinutes * 60_000L
        if (!cellular) return refreshPool(ctx, 0, stale)
        // On cellular the feed is read on the physical cell network itself.
        val app = ctx.applicationContext
        return pull(ctx, stale, UrlResolver(5000, app, 15_000L, { NetworkState.snapshot(app).network }, LinkedHashSet(), true, Deadline(15_000L)))
    }

    /**
     * Fetches [url], through the core's local SOCKS while the VPN runs; null on failure or when a
     * source with the same content was already read.
     */
    fun probeSource(seenSha: LinkedHashSet<String>, fetchReserve: Long, deadline: Deadline, url: String, marker: Int): HttpGetResult? {
        val body: (CancelableRequest) -> Any? = if (AntiblockVpnService.isRunning()) {
            val diag = SourceRequestDiagnostic(0L, marker.toLong(), describeSourceLabel(url), "socks", System.nanoTime(), "start", 0, 0, "running", "")
            SocksFetchFunction(url, VpnState.socksPort(), diag, deadline)
        } else {
            { request -> httpGet(url, deadline, request) }
        }
        val result = try {
            WhitelistExecutors.fetchWithDeadline(deadline, body) as HttpGetResult?
        } catch (e: Exception) {
            Log.w(TAG, "feed ${describeSourceLabel(url)} failed: ${e.javaClass.simpleName}")
            null
        } ?: return null
        val sha = MessageDigest.getInstance("SHA-256").digest(result.rawBytes ?: result.body.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return if (seenSha.add(sha)) result else null
    }

    /**
     * Fetches the source [url] once per refresh ([seenUrls]) on the network that [networkSupplier]
     * gives; see [runProbe].
     */
    fun probeSourceWithNetwork(
        networkSupplier: (() -> Any?)?,
        seenUrls: LinkedHashSet<String>,
        strict: Boolean,
        ctx: Context,
        timeoutMs: Long,
        deadline: Deadline?,
        url: String,
        maxLines: Int,
    ): HttpGetResult? {
        if (!seenUrls.add(url)) return null
        return runProbe(url, maxLines, strict, ctx, timeoutMs, networkSupplier?.invoke() as Network?, deadline)
    }

    /**
     * GETs [configLine] on the network [sharedBuilder] (the default network when null, unless
     * [strict]: then only on that network) within [timeoutMs] and the [gate]; the body keeps at most
     * [maxCount] lines. Null on failure or a non-2xx answer.
     */
    fun runProbe(configLine: String, maxCount: Int, strict: Boolean, appContext: Context, timeoutMs: Long, sharedBuilder: Network?, gate: Deadline?): HttpGetResult? {
        if (strict && sharedBuilder == null) return null
        return try {
            val url = URL(configLine)
            val conn = (sharedBuilder?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            val timeout = minOf(timeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(), gate?.toSocketTimeout() ?: Int.MAX_VALUE)
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            val result = readOk(conn) ?: return null
            result.copy(body = result.body.lineSequence().take(maxCount).joinToString("\n"))
        } catch (e: Exception) {
            Log.w(TAG, "feed ${describeSourceLabel(configLine)} failed: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun httpGet(url: String, deadline: Deadline, request: CancelableRequest): HttpGetResult? {
        val conn = URL(url).openConnection() as HttpURLConnection
        request.addCallback { conn.disconnect() }
        conn.connectTimeout = deadline.toSocketTimeout()
        conn.readTimeout = deadline.toSocketTimeout()
        return readOk(conn)
    }

    /** Reads the 2xx answer of [conn], its timeouts set, and disconnects; null on another status. */
    private fun readOk(conn: HttpURLConnection): HttpGetResult? {
        try {
            if (conn.responseCode !in 200..299) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            return HttpGetResult(String(bytes, Charsets.UTF_8), conn.getHeaderField("Last-Modified"), bytes)
        } finally {
            conn.disconnect()
        }
    }

    fun parseTunnelConfigs(
        ctx: Context,
        body: String,
        lastModified: String?,
        tag: String,
        fetchReserve: Long,
        label: String,
        ttl: Long,
    ): List<ParsedResult> {
        return body.lineSequence().mapNotNull { parseEntry(it) }.distinctBy { it.uri }
            .map { ParsedResult(it, label, ttl) }.toList()
    }

    fun parseVlessLinks(appContext: Context, body: String, fallbackUpdatedAt: String?, userAgent: String, timeoutMs: Long, sourceUrl: String, ttlMs: Long) =
        parseTunnelConfigs(appContext, body, fallbackUpdatedAt, userAgent, timeoutMs, sourceUrl, ttlMs)

    fun describeSourceLabel(url: String): String = try { URL(url).host ?: url } catch (_: Exception) { url }

    /** Feeds are re-read after 15 minutes. */
    fun cacheTtl(url: String): Long = 15 * 60_000L

    fun isConnectionStale(): Boolean = connectionState != "feed-ok"

    /** True when the pool holds no verified entry or the last refreshes failed. */
    fun needsUrgentRefresh(ctx: Context): Boolean = getVerifiedWhitelist(ctx).isEmpty() || prefs(ctx).getInt(KEY_FAILS, 0) >= 3

    fun shouldForceHealthyRefresh(ctx: Context): Boolean = needsUrgentRefresh(ctx)

    fun healthyRefreshIntervalMs(unmetered: Boolean): Long = healthyRefreshIntervalMin(unmetered) * 60_000L

    fun healthyRefreshIntervalMin(unmetered: Boolean): Int = if (unmetered) 15 else 10

    /** Carrier address ranges are not kept by this pool; nothing to refresh. */
    fun refreshCarrierCidr(ctx: Context) {}

    @JvmStatic fun shouldRefreshCidr(ctx: Context): Boolean = false

    fun logWarmGate(tag: String, decision: String, ageMs: Long, net: String, requiredMs: Long) {
        Log.i(TAG, "warm-gate $tag $decision age=$ageMs required=$requiredMs net=$net")
    }

    fun recordWarmGate(tag: String, decision: String, ageMs: Long, requiredMs: Long, net: String) =
        logWarmGate(tag, decision, ageMs, net, requiredMs)

    /**
     * Adds [incoming] to the pool, TCP-checks every entry and keeps those that answered. Returns the
     * new pool size and sets [addedCount] and [contentChanged].
     */
    private fun merge(ctx: Context, incoming: List<Candidate>): Int = synchronized(lock) {
        val before = listEntries(ctx)
        val all = (before + incoming).distinctBy { it.uri }
        val alive = all.map { c -> c to verifier.submit<Long?> { tcpMs(c) } }
            .mapNotNull { (c, f) -> runCatching { f.get(5, TimeUnit.SECONDS) }.getOrNull()?.let { c } }
        val now = System.currentTimeMillis()
        for (c in all) {
            val old = records[c.uri] ?: ProbeRecord(0L, 0L, 0L, null)
            records[c.uri] = if (c in alive) old.copy(lastTcpOk = now, lastSeen = now) else old.copy(lastSeen = now)
        }
        val beforeUris = before.map { it.uri }.toSet()
        addedCount = alive.count { it.uri !in beforeUris }
        contentChanged = alive.map { it.uri }.toSet() != beforeUris
        val fails = if (alive.isEmpty()) prefs(ctx).getInt(KEY_FAILS, 0) + 1 else 0
        prefs(ctx).edit().putString(KEY_POOL, JSONArray(alive.map { it.uri }).toString()).putInt(KEY_FAILS, fails)
            .putLong(KEY_MERGED_AT, now).apply()
        alive.size
    }

    private fun tcpMs(c: Candidate): Long? = try {
        val started = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(c.host, c.port), TCP_TIMEOUT_MS) }
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started).also {
            records.compute(c.uri) { _, r -> (r ?: ProbeRecord(0L, 0L, 0L, null)).copy(tcpMs = it) }
        }
    } catch (_: Exception) {
        null
    }

    private fun feedAgeMs(ctx: Context): Long = System.currentTimeMillis() - prefs(ctx).getLong(KEY_FEED_AT, 0L)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

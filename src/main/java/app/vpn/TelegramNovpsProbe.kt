package app.vpn

import android.content.Context
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import com.zalrotec.freeze.remote.NetworkState
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLContext
import kotlin.jvm.internal.Ref

/**
 * Telegram without the VPS: races the websocket paths to a Telegram data centre, the CF relays of
 * the web-proxy config against the direct web endpoint of the DC, on the physical network, and
 * remembers the winner per network, DC and media flag.
 */
internal object TelegramNovpsProbe {
    private const val TAG = "TelegramNovps"
    private const val PACK = "novps_remote_pack_v1"
    private const val LATENCY = "tg_novps_latency_v2"

    /** A path race has found a working route. */
    @JvmField val ready = AtomicBoolean(false)

    @Volatile var lastFailure: String = ""

    /** Key of the network scope that races run for now; attempts of an older scope stop. */
    @Volatile var EXPECTED_KEY: String = ""

    /** App context of the last race, for the pack's file-DC grace pause. */
    @Volatile var context: Context? = null

    // Winning candidate id per sticky key.
    private val sticky = ConcurrentHashMap<StickyKey, String>()

    fun isWithinDeadline(deadline: Long): Boolean = SystemClock.elapsedRealtime() < deadline

    /** The physical network as a scope, or null when there is none. */
    fun resolveNetwork(ctx: Context, budgetMs: Long): NetworkScope? {
        val snapshot = NetworkState.snapshot(ctx)
        context = ctx.applicationContext
        val network = snapshot.network ?: return null
        val cellular = snapshot.transport == "cell"
        val operator = if (cellular) {
            (ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator.orEmpty()
        } else {
            snapshot.transport
        }
        val key = "${snapshot.transport}:$network:$operator"
        EXPECTED_KEY = key
        return NetworkScope(key, operator, network, cellular)
    }

    fun rememberSticky(ctx: Context, key: StickyKey) {
        ctx.getSharedPreferences(LATENCY, Context.MODE_PRIVATE).edit().putInt("last_dc_v1", key.dc).apply()
    }

    /**
     * The CF relays of the web-proxy config (less the hosts the pack disabled), then the direct web
     * endpoint of the DC unless [raceDirect] is off or the pack skips direct DCs on cellular; the
     * pack's prefer order puts "direct" or "cf" first.
     */
    fun buildCandidates(ctx: Context, scope: NetworkScope, dc: Int, media: Boolean, raceDirect: Boolean): List<RouteCandidate> {
        val pack = ctx.getSharedPreferences(PACK, Context.MODE_PRIVATE)
        val disabled = pack.getString("disabled_cf_hosts_v1", null).orEmpty().split(',').map { it.trim() }.toSet()
        val timeoutSec = pack.getLong(if (scope.cellular) "dial_lte_cf_sec_v1" else "dial_wifi_cf_sec_v1", 8L)
        val timeoutMs = pack.getLong("tg_connect_timeout_ms_v1", 0L)
        val helloSplit = pack.getBoolean("tg_tls_hello_split_v1", false)
        val list = ArrayList<RouteCandidate>()
        for (host in WebProxyManager.getCandidateHosts(ctx)) {
            if (host in disabled) continue
            list.add(RouteCandidate("cf:$host", RouteTarget.CF, host, "/apiws?dc=$dc" + if (media) "&media=1" else "", timeoutSec, helloSplit, media, timeoutMs, false))
        }
        val skipDirect = scope.cellular && (!pack.contains("tg_cell_skip_dc_v1") || pack.getBoolean("tg_cell_skip_dc_v1", true))
        if (raceDirect && !skipDirect) {
            val fileHosts = runCatching { JSONObject(pack.getString("tg_file_dc_hosts_v1", null) ?: "{}") }.getOrElse { JSONObject() }
            val suffix = if (media) pack.getString("tg_file_dc_suffix_v1", null) ?: "-1" else ""
            val host = fileHosts.optString(dc.toString()).ifEmpty { "kws$dc$suffix.web.telegram.org" }
            list.add(RouteCandidate("direct:$dc", RouteTarget.DIRECT, host, "/apiws", timeoutSec, false, media, timeoutMs, false))
        }
        val order = pack.getString("cf_prefer_order_v1", null).orEmpty().split(',').map { it.trim().lowercase() }
        return list.sortedBy { candidate -> order.indexOf(if (candidate.kind == RouteTarget.DIRECT) "direct" else "cf").let { if (it < 0) order.size else it } }
    }

    /**
     * Runs one attempt per candidate and waits up to [budgetMs] for a winner. A CF result is held
     * while direct attempts are pending and wins only when they all fail. The winner's id is kept
     * in its closeReason.
     */
    fun raceRoutes(scope: NetworkScope, key: StickyKey, candidates: List<RouteCandidate>, budgetMs: Long): BinaryWebSocketClient? {
        if (candidates.isEmpty()) return null
        val deadline = SystemClock.elapsedRealtime() + budgetMs
        val preferred = sticky[key]
        val lock = Any()
        val latch = CountDownLatch(1)
        val finished = Ref.BooleanRef()
        val winner = Ref.ObjectRef<Any?>()
        val fallback = AtomicReference<Any?>(null)
        val raceDirect = candidates.any { it.kind == RouteTarget.DIRECT } && candidates.any { it.kind == RouteTarget.CF }
        val directPending = AtomicInteger(candidates.count { it.kind == RouteTarget.DIRECT })
        val pending = AtomicInteger(candidates.size)
        val round = Ref.IntRef()
        for (candidate in candidates) {
            val attempt = ProbeAttempt(
                preferred, key, candidate, round, preferred?.startsWith("direct:") == true, deadline, scope,
                lock, latch, raceDirect, directPending, pending, finished, winner, fallback,
            )
            Thread { attempt() }.apply { name = "tg-race-${candidate.candidateId}"; isDaemon = true; start() }
        }
        latch.await(budgetMs, TimeUnit.MILLISECONDS)
        val result = synchronized(lock) {
            finished.element = true
            winner.element ?: fallback.getAndSet(null)
        } as BinaryWebSocketClient?
        fallback.getAndSet(null)?.let { if (it !== result) closeResult(it) }
        if (result == null) {
            lastFailure = "path-race-failed ${scope.key} dc=${key.dc}".take(120)
            return null
        }
        sticky[key] = result.closeReason
        ready.set(true)
        Log.i(TAG, "race dc=${key.dc} media=${key.media} winner=${result.closeReason} ${result.latencyMs}ms")
        return result
    }

    /** Called when the last direct attempt is done: a held CF result then wins if nothing else did. */
    fun releaseRace(lock: Any, latch: CountDownLatch, finished: Ref.BooleanRef, winner: Ref.ObjectRef<Any?>, fallback: AtomicReference<Any?>) {
        synchronized(lock) {
            if (!finished.element && winner.element == null) {
                val held = fallback.getAndSet(null) ?: return
                winner.element = held
                latch.countDown()
            }
        }
    }

    /** Opens the websocket of [candidate] on the scope's network; null when it fails in time. */
    fun probe(scope: NetworkScope, key: StickyKey, candidate: RouteCandidate, deadline: Long): BinaryWebSocketClient? {
        val timeoutMs = candidate.effectiveTimeoutMs.coerceAtMost(deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L).toInt()
        val port = if (candidate.kind == RouteTarget.CF) WebProxyManager.cachedConfig?.preset?.port ?: 443 else 443
        val ws = BinaryWebSocketClient(URI("wss://${candidate.host}:$port${candidate.path}"), ArrayBlockingQueue(256), timeoutMs)
        val started = SystemClock.uptimeMillis()
        ws.startedAtMs = System.currentTimeMillis()
        try {
            val plain = Socket()
            try {
                scope.network.bindSocket(plain)
            } catch (e: Exception) {
            }
            plain.connect(InetSocketAddress(candidate.host, port), timeoutMs)
            plain.soTimeout = timeoutMs
            val layered = if (candidate.helloSplit) TlsHelloSplitSocket(plain, candidate.host) else plain
            ws.setSocket(SSLContext.getDefault().socketFactory.createSocket(layered, candidate.host, port, true))
            if (!ws.connectBlocking(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
                lastFailure = "${candidate.candidateId}: handshake".take(120)
                ws.closeOnce(1000, "probe-failed")
                return null
            }
        } catch (e: Exception) {
            lastFailure = "${candidate.candidateId}: ${e.javaClass.simpleName}".take(120)
            ws.closeOnce(1000, "probe-failed")
            return null
        }
        ws.latencyMs = SystemClock.uptimeMillis() - started
        ws.closeReason = candidate.candidateId
        return ws
    }

    fun closeResult(result: Any) {
        (result as? BinaryWebSocketClient)?.closeOnce(1000, "race-lost")
    }

    /** Measures the edge round trip of a raced route with one ping (900 ms at most). */
    fun probeCandidate(scope: NetworkScope, dc: Int, media: Boolean, candidate: RouteCandidate, route: BinaryWebSocketClient, force: Boolean) {
        val wait = PongWait(System.nanoTime(), CountDownLatch(1))
        if (!route.isOpen || !route.pendingPing.compareAndSet(null, wait)) return
        route.sendPing()
        if (wait.done.await(900, TimeUnit.MILLISECONDS)) route.latencyMs = wait.resultMs ?: route.latencyMs
        route.pendingPing.compareAndSet(wait, null)
    }

    fun releaseRoute(route: BinaryWebSocketClient) {
        route.closeOnce(1000, "released")
    }

    /** Logs the outcome of a prewarm race. */
    fun recordPrewarm(scope: NetworkScope, dc: Int, media: Boolean, budgetMs: Long, winnerId: String?) {
        Log.i(TAG, "prewarm ${scope.key} dc=$dc media=$media budget=$budgetMs winner=${winnerId ?: "none"}")
    }

    /** Plain TCP connect to [host]:[port] on the scope's network. */
    fun runProbe(scope: NetworkScope, host: String, port: Int): ConnectResult = try {
        Socket().use { socket ->
            try {
                scope.network.bindSocket(socket)
            } catch (e: Exception) {
            }
            val started = SystemClock.uptimeMillis()
            socket.connect(InetSocketAddress(host, port), 3000)
            ConnectResult(true, "${SystemClock.uptimeMillis() - started}ms")
        }
    } catch (e: Exception) {
        ConnectResult(false, e.javaClass.simpleName)
    }
}

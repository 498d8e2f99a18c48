package app.vpn

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Key of the network scope whose Telegram edge routes are kept warm; results of other scopes are dropped. */
@Volatile var activeKey: String? = null

/** Guards [warmHealth] together with the [activeKey] check. */
val lock = Any()

/** Health of each warm route, keyed by its sticky key and candidate id. */
val warmHealth = ConcurrentHashMap<Pair<StickyKey, String>, RouteScore>()

/** The last route diagnostic shown to the user. */
@Volatile var diagnostic: RouteDiagnostic? = null

/** Open routes kept for reuse (six at most, oldest first); [ProbeTask] adds to it under [poolLock]. */
internal val pool = ArrayDeque<WarmEntry>()
val poolLock = Any()

/** The scope that races run for now; a route of another scope is not pooled. */
val currentKey: String get() = TelegramNovpsProbe.EXPECTED_KEY

internal fun isCurrent(deadline: Long): Boolean = TelegramNovpsProbe.isWithinDeadline(deadline)

/** Races [candidates] until [deadline]; the winner's candidate id is in its closeReason. */
internal fun connect(scope: NetworkScope, key: StickyKey, candidates: List<RouteCandidate>, deadline: Long): BinaryWebSocketClient? =
    TelegramNovpsProbe.raceRoutes(scope, key, candidates, deadline - SystemClock.elapsedRealtime())

internal fun BinaryWebSocketClient.closeSocket() = closeOnce(1000, "pool-drop")

/**
 * Scores a connected route of DC [dc] in [warmHealth] (the scope becomes [activeKey], dropping the
 * scores of an older one) and, when [logged], makes it the shown [diagnostic].
 */
internal fun store(scope: NetworkScope, dc: Int, serviceWork: Boolean, candidate: RouteCandidate, ws: BinaryWebSocketClient, logged: Boolean) {
    val now = System.currentTimeMillis()
    synchronized(lock) {
        if (activeKey != scope.key) warmHealth.clear()
        activeKey = scope.key
        val score = warmHealth.getOrPut(Pair(StickyKey(scope.key, dc, serviceWork), candidate.candidateId)) {
            RouteScore(ws.latencyMs.toDouble(), null, 0, updatedAtMs = now)
        }
        score.ewmaConnectMs = (score.ewmaConnectMs + ws.latencyMs) / 2
        score.successes++
        score.consecutiveFailures = 0
        score.updatedAtMs = now
    }
    if (logged) diagnostic = RouteDiagnostic(scope.operator, dc, serviceWork, candidate.kind, candidate.host, ws.latencyMs, null, true, now)
}

/** Opens a route to each Telegram DC (1-5) on the physical network within [budgetMs] and pools those that connect. */
fun warmPool(ctx: Context, budgetMs: Long) {
    val scope = TelegramNovpsProbe.resolveNetwork(ctx, budgetMs) ?: return
    val deadline = SystemClock.elapsedRealtime() + budgetMs
    val done = CountDownLatch(5)
    for (dc in 1..5) {
        val task = ProbeTask(scope, StickyKey(scope.key, dc, false), ArrayList(TelegramNovpsProbe.buildCandidates(ctx, scope, dc, false, false)), deadline, dc, done)
        Thread { task() }.apply { name = "tg-pool-$dc"; isDaemon = true; start() }
    }
    done.await(budgetMs, TimeUnit.MILLISECONDS)
}

/** Closes every pooled route. */
fun releasePool() {
    val entries = synchronized(poolLock) { pool.toList().also { pool.clear() } }
    entries.forEach { it.socket.closeSocket() }
}

/** True while the pump may still send: not cancelled and the websocket open. */
internal fun isOpenFor(ws: BinaryWebSocketClient, cancelled: AtomicBoolean): Boolean =
    !cancelled.get() && ws.isOpen && !ws.closed.get()

internal fun closeQuietly(ws: BinaryWebSocketClient) {
    try { ws.closeOnce(1000, "pump-ended") } catch (_: Exception) {}
}

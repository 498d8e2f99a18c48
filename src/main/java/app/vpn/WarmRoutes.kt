package app.vpn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Key of the network scope whose Telegram edge routes are kept warm; results of other scopes are dropped. */
@Volatile var activeKey: String? = null

/** Guards [warmHealth] together with the [activeKey] check. */
val lock = Any()

/** Health of each warm route, keyed by its sticky key and candidate id. */
val warmHealth = ConcurrentHashMap<Pair<StickyKey, String>, RouteScore>()

/** The last route diagnostic shown to the user. */
@Volatile var diagnostic: RouteDiagnostic? = null

/** True while the pump may still send: not cancelled and the websocket open. */
internal fun isOpenFor(ws: BinaryWebSocketClient, cancelled: AtomicBoolean): Boolean =
    !cancelled.get() && ws.isOpen && !ws.closed.get()

internal fun closeQuietly(ws: BinaryWebSocketClient) {
    try { ws.closeOnce(1000, "pump-ended") } catch (_: Exception) {}
}

/*
 * Keeps an open socket with its route, scope key and creation time.
 */
package app.vpn

internal data class WarmEntry(
    val scopeKey: String,
    val dc: Int,
    val media: Boolean,
    val route: RouteCandidate,
    val socket: BinaryWebSocketClient,
    val createdAtMs: Long
)

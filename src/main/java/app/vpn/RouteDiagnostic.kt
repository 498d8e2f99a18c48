/*
 * Immutable record of one route measurement; only edgeRttMs may be null.
 */
package app.vpn

data class RouteDiagnostic(
    val scope: String,
    val dc: Int,
    val media: Boolean,
    val kind: RouteTarget,
    val host: String,
    val connectMs: Long,
    val edgeRttMs: Long?,
    val pooled: Boolean,
    val atMs: Long,
)

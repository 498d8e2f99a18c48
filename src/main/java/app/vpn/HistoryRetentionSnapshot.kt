/*
 * Immutable capture of time, active host, port, transport, epoch and prune-deferral flag.
 */
package app.vpn

data class HistoryRetentionSnapshot(
    val nowMs: Long,
    val activeHost: String,
    val activePort: Int,
    val activeTransport: String,
    val routeEpoch: Int,
    val deferPrune: Boolean,
)

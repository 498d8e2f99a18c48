/*
 * Records a verified endpoint with its latency and transport; id returns endpointKey.
 */
package app.vpn

internal data class FastReserveRec(val kind: String, val endpointKey: String, val verifiedAt: Long, val latencyMs: Long, val transport: String) {
    val id get() = endpointKey
}

/*
 * Holds the carrier, network and exit fingerprints trusted for one route kind.
 */
package app.vpn

data class LiveCarrierTrust(
    val carrierFingerprint: String,
    val networkKey: String,
    val exitFingerprint: String,
    val routeKind: ChainMode,
    val trustedAtMs: Long
)

/*
 * Records a URI proven on a network, with its time, exit fingerprint, route kind and proof time.
 */
package app.vpn

data class ProvenWhite(
    val uri: String,
    val ms: Long,
    val networkKey: String,
    val exitFingerprint: String?,
    val routeKind: ChainMode,
    val provenAtMs: Long
) {
    /**
     * Gives the same result as copy(networkKey = k).
     */
    fun withKey(k: String): ProvenWhite =
        ProvenWhite(uri, ms, k, exitFingerprint, routeKind, provenAtMs)
}

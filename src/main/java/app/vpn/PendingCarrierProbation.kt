package app.vpn

/**
 * quarantineScopeId may be null; equality and hashing still include it.
 */
internal data class PendingCarrierProbation(
    val carrierUri: String,
    val liveEpoch: Int,
    val networkKey: String,
    val routeKind: RouteIntentKind,
    val quarantineScopeId: String?
)

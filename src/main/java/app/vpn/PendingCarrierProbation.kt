/*
 * Immutable record of a carrier URI with its epoch, network key, route kind and nullable
 * quarantine scope.
 */
package app.vpn

import app.vpn.ChainMode as RouteIntentKind

data class PendingCarrierProbation(
    val carrierUri: String,
    val liveEpoch: Int,
    val networkKey: String,
    val routeKind: RouteIntentKind,
    val quarantineScopeId: String?
)

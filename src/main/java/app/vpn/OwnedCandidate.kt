/*
 * Pairs a Candidate with the route epoch that owns it.
 */
package app.vpn

data class OwnedCandidate(val candidate: Candidate, val routeEpoch: Int)

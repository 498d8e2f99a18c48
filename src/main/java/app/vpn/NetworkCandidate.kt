/*
 * Pairs a Candidate2 with a measured HTTPS time, printed under the label Sample.
 */
package app.vpn

internal data class NetworkCandidate(val candidate: Candidate2, val httpsMs: Long) {
    override fun toString(): String = "Sample(candidate=$candidate, httpsMs=$httpsMs)"
}

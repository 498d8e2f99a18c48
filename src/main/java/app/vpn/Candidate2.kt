/*
 * Pairs a server id with a connection URI as an immutable value whose toString prints under the
 * label Candidate.
 */
package app.vpn

internal data class Candidate2(val serverId: String, val uri: String) {
    override fun toString(): String = "Candidate(serverId=$serverId, uri=$uri)"
}

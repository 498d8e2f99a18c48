package app.vpn

import java.net.InetAddress

/** A white-entry candidate with the addresses its host resolved to (at most two are kept). */
data class ResolvedEndpoint(val candidate: Candidate, val addresses: List<InetAddress>)

package app.vpn

/** Diversity and preference rules for white-entry candidates. */
object EndpointRanker {
    /** IPv4 entries group by their /16 (1..65536); names and IPv6 are family 0, taken first. */
    fun familyOf(c: Candidate): Int {
        val parts = c.host.split('.')
        if (parts.size != 4) return 0
        val a = parts[0].toIntOrNull() ?: return 0
        val b = parts[1].toIntOrNull() ?: return 0
        return (a shl 8 or b) + 1
    }

    /** Hosts of entries that have already carried traffic. */
    fun isPreferredHost(host: String): Boolean =
        WhitelistManager.records.any { (uri, r) -> r.lastWorking > 0L && WhitelistManager.parseEntry(uri)?.host == host }

    /** Reality entries hold up under whitelisting; the rest are tried after them. */
    fun isStable(c: Candidate): Boolean = WhitelistManager.sortRank(c) <= 1
}

package app.vpn

data class Preset(val host: String, val port: Int, val secretHex: String, val deployed: Boolean, val relayHosts: List<String>) {
    /** [host] followed by the relay hosts, trimmed, lower-cased, validated and de-duplicated;
     *  relay hosts stop being added once six hosts are collected. */
    fun candidateHosts(): List<String> = LinkedHashSet<String>()
        .apply {
            host.trim().lowercase().takeIf { WebProxyManager.isValidHost(it) }?.let { add(it) }
            for (r in relayHosts) {
                (r.trim().lowercase()).takeIf { WebProxyManager.isValidHost(it) }?.let { add(it) }
                // The check follows each add, so at most six hosts result; duplicates don't count.
                if (size >= 6) break
            }
        }
        .toList()
}

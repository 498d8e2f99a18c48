package app.vpn

import java.util.concurrent.atomic.AtomicReference

/** Labels of the DNS modes and resolvers shown in the VPN notification. */
object DnsLabels {
    /** Resolvers of the last DNS race, fastest first. */
    @JvmField val raceResults = AtomicReference<List<String>?>(null)

    fun labelFor(mode: String): String = if (mode == "auto") "DNS Auto" else "DNS " + shortName(mode)

    fun shortName(resolver: String): String =
        resolver.substringAfter("://").substringBefore('/').substringBefore(':').take(20)

    fun resolverOf(result: String): String = result
}

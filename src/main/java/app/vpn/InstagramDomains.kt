package app.vpn

import org.json.JSONArray

/** Instagram apps, the domains its direct lane resolves and routes, and its DoH bootstrap addresses. */
object InstagramDomains {
    val instagramPackages = setOf("com.instagram.android", "com.instagram.lite")
    val instagramDomains = listOf("instagram.com", "cdninstagram.com", "ig.me", "instagr.am")
    val facebookDomains = listOf("facebook.com", "facebook.net", "fb.com")
    val fbcdnDomains = listOf("fbcdn.net", "fbsbx.com")

    /** Addresses of dns.google and of dns.quad9.net. */
    val primaryDnsServers = listOf("8.8.4.4", "8.8.8.8")
    val secondaryDnsServers = listOf("9.9.9.9", "149.112.112.112")

    /** Example: ["ig.me"] becomes ["domain:ig.me"]. */
    fun toDomainJson(domains: List<String>): JSONArray = JSONArray(domains.map { "domain:$it" })
}

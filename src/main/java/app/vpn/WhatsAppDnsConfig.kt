/*
 * Builds JSON DNS query settings for WhatsApp traffic from fixed domain lists plus extras read
 * from preferences. The graph query uses either the broader Facebook list or only the WhatsApp
 * domains, adds extras, and pins expected answers to a CIDR taken from preferences. The media
 * query uses the media host list with its own extras. Both force IPv4 lookups, a 6,000 ms timeout,
 * no fallback and a client subnet from NovpsRemotePack.
 */
package app.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

object WhatsAppDnsConfig {
    val ipv4Cidrs = arrayOf("157.240.0.0/12", "31.13.0.0/16")
    val whatsAppDomains = listOf("whatsapp.com", "whatsapp.net")
    val whatsAppMediaDomains = listOf(
        "mmg.whatsapp.net","mmg-fna.whatsapp.net","cdn.whatsapp.net","media.whatsapp.net","pps.whatsapp.net")
    val facebookDomains = whatsAppDomains + listOf(
        "facebook.com","facebook.net","fbcdn.net","fbsbx.com",
        "graph.facebook.com","connect.facebook.net")
    val whatsAppPackages = setOf("com.whatsapp", "com.whatsapp.w4b")

    /**
     * Only the connect IPs are kept; the map drops the TLS hostnames.
     */
    private val dohConnectIps = listOf(
        DohEndpoint("8.8.4.4", "dns.google"),
        DohEndpoint("1.1.1.1", "cloudflare-dns.com"),
    ).map { it.connectIp }
    private val domainPattern: Pattern = Pattern.compile(
        "[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?",
    )

    /**
     * Prefixes each entry; for example, whatsapp.com becomes domain:whatsapp.com.
     */
    fun toDomainFilters(domains: List<String>): JSONArray =
        JSONArray(domains.map { domain -> "domain:$domain" })

    fun buildGraphQuery(context: Context?, ip: String): JSONObject {
        // wa_graph_v1 defaults to true, so the Facebook list is used unless it is stored as false.
        // A null context always gives the WhatsApp-only list.
        val domains = (if (context != null &&
                context.getSharedPreferences("novps_remote_pack_v1", 0)
                    .getBoolean("wa_graph_v1", true)
            ) facebookDomains
        else whatsAppDomains)
        // A null result from normalizing the extras counts as no extras.
        val extras = NovpsRemotePack.normalizeDomains(NovpsRemotePack.getCsvPref(context, "wa_domain_extras_v1")) ?: emptyList()
        return JSONObject()
            .put("address", ip)
            .put("domains", toDomainFilters((domains + extras).distinct()))
            .put("expectIPs", JSONArray().put(NovpsRemotePack.validCidrOr(NovpsRemotePack.getStringPref(context, "wa_meta_cidr_v1", "57.144.0.0/14"), "57.144.0.0/14")))
            .put("skipFallback", true)
            .put("queryStrategy", "UseIPv4")
            .put("timeoutMs", 6_000)
            .put("clientIP", NovpsRemotePack.defaultClientSubnet(context).address)
    }

    /**
     * Unlike the graph query, no expectIPs are set.
     */
    fun buildMediaQuery(context: Context?, ip: String): JSONObject {
        // Media extras come from their own preference key, wa_media_extras_v1, and a null
        // normalization result again means none.
        val extras = NovpsRemotePack.normalizeDomains(NovpsRemotePack.getCsvPref(context, "wa_media_extras_v1")) ?: emptyList()
        return JSONObject()
            .put("address", ip)
            .put("domains", toDomainFilters((whatsAppMediaDomains + extras).distinct()))
            .put("skipFallback", true)
            .put("queryStrategy", "UseIPv4")
            .put("timeoutMs", 6_000)
            .put("clientIP", NovpsRemotePack.defaultClientSubnet(context).address)
    }
}

package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.VlessEngine
import org.json.JSONArray
import org.json.JSONObject

// The pieces of the Xray config that XrayConfigBuilder asks VpnState for. Inbound tags and ports
// are the service's SOCKS lanes: socks-in 10818 (proxy), socks-direct-in 10814, socks-dns-in 10815.

/** The resolvers of the smart-DNS provider saved in the app settings. */
fun VpnState.getDnsServers(context: Context?): List<String> =
    SmartDns.resolversFor(context?.let { RouteManager.smartDnsProvider(it) })

/** Sniffed domains serve routing only, unless a service resolves its domains through the core's DNS. */
fun VpnState.isRouteOnly(ruDirect: Boolean, aiServices: Collection<String>, bypassServices: Set<String>): Boolean =
    aiServices.isEmpty() && bypassServices.isEmpty()

fun VpnState.socksInbound(tag: String, port: Int, listen: String): JSONObject =
    JSONObject().put("tag", tag).put("port", port).put("listen", listen).put("protocol", "socks")
        .put("settings", JSONObject().put("udp", true))
        .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")).put("routeOnly", true))

/** The direct and DNS lanes beside the proxy inbound. */
fun VpnState.addExtraInbounds(inbounds: JSONArray) {
    inbounds.put(socksInbound("socks-direct-in", 10814, "127.0.0.1"))
    inbounds.put(socksInbound("socks-dns-in", 10815, "127.0.0.1"))
}

/** The proxy host as an IP address, so that the core dials it without its own DNS. */
fun VpnState.resolveHost(host: String): String = VlessEngine.resolveHost(host)

/** Answers DNS queries of the AI services through the core's DNS (smart DNS). */
fun VpnState.extraOutbound(): JSONObject = JSONObject().put("tag", "ai-dns-out").put("protocol", "dns")

/** Answers the DNS queries that reach an inbound's port 53. */
fun VpnState.auxiliaryOutbound(): JSONObject = JSONObject().put("tag", "dns-out").put("protocol", "dns")

/** Telegram without VPS: straight from the device, IPv4. */
fun VpnState.telegramNoVpsOutbound(): JSONObject = JSONObject().put("tag", "telegram-novps").put("protocol", "freedom")
    .put("settings", JSONObject().put("domainStrategy", "UseIPv4"))

fun VpnState.routeInbound(rules: JSONArray, inboundTag: String, outboundTag: String) {
    rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put(inboundTag)).put("outboundTag", outboundTag))
}

/** DNS queries that reach [inboundTag] are answered by the core's DNS. */
fun VpnState.addInboundRule(rules: JSONArray, inboundTag: String) {
    rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put(inboundTag)).put("port", "53").put("outboundTag", "dns-out"))
}

/** The DoH hosts of the smart-DNS provider are reached directly. */
fun VpnState.addDohRules(rules: JSONArray, context: Context?) {
    val hosts = getDnsServers(context).filter { it.startsWith("https://") }.map { "full:" + it.removePrefix("https://").substringBefore('/') }
    if (hosts.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("domain", JSONArray(hosts)).put("outboundTag", "direct"))
}

/** The direct and DNS lanes leave straight from the device whatever the route's state. */
fun VpnState.addRouteStateRules(rules: JSONArray, context: Context?, exitDown: Boolean) {
    addInboundRule(rules, "socks-dns-in")
    routeInbound(rules, "socks-direct-in", "direct")
    routeInbound(rules, "socks-dns-in", "direct")
}

/** Telegram's own inbounds use the Telegram copy of the proxy outbound. */
fun VpnState.addBaseRules(rules: JSONArray) {
    rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("telegram-socks-in").put("telegram-socks-lan-in"))
        .put("outboundTag", "proxy-telegram"))
}

/** The domains of the AI services (named, or found by their apps' packages) go to [outboundTag]; direct while the VPS exit is down. */
fun VpnState.addServiceRules(rules: JSONArray, outboundTag: String, aiServices: Collection<String>, context: Context?, exitDown: Boolean, packages: Set<String>) {
    val domains = serviceDomains(aiServices + SmartDns.servicesForPackages(LinkedHashSet(packages), SmartDns.serviceNames))
    if (domains.isNotEmpty()) {
        rules.put(JSONObject().put("type", "field").put("domain", JSONArray(domains)).put("outboundTag", if (exitDown) "direct" else outboundTag))
    }
}

private fun serviceDomains(services: Collection<String>): List<String> = services.distinct().flatMap {
    when (it) {
        "openai" -> SmartDns.openAiDomains
        "gemini" -> SmartDns.geminiDomains
        "claude" -> SmartDns.claudeDomains
        "grok" -> SmartDns.grokDomains
        "copilot" -> SmartDns.copilotDomains
        "notion" -> SmartDns.notionDomains
        else -> emptyList()
    }
}

fun VpnState.isIpAddress(value: String): Boolean = AntiblockUtils.isIp(value)

/** The Telegram web-proxy relays are reached directly. */
fun VpnState.addWebProxyRules(rules: JSONArray, hosts: List<String>) {
    if (hosts.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("domain", JSONArray(hosts.map { "full:$it" })).put("outboundTag", "direct"))
}

/** YouTube goes through the VPS while it is not served directly. */
fun VpnState.addYoutubeRules(rules: JSONArray, context: Context?) {
    rules.put(JSONObject().put("type", "field").put("domain", JSONArray(MediaDirectPolicy.youtubeDomains.map { "domain:$it" })).put("outboundTag", "proxy"))
}

/** The IPs of sites that timed out through the VPS are reached directly. */
fun VpnState.addDynamicIpRules(rules: JSONArray, ips: List<String>) {
    rules.put(JSONObject().put("type", "field").put("ip", JSONArray(ips)).put("outboundTag", "direct"))
}

/** With the VPS exit proven down, what is left of the proxy inbound leaves directly. */
fun VpnState.addExitDownRules(rules: JSONArray) = routeInbound(rules, "socks-in", "direct")

fun VpnState.buildDomainList(domains: List<String>, extra: List<String>): JSONArray =
    JSONArray((domains + extra).map { it.trim() }.filter { it.isNotEmpty() }.distinct().map { if (':' in it) it else "domain:$it" })

/**
 * The core's DNS: RU domains through Yandex DNS when RU direct is on, the AI services' domains
 * through the smart-DNS resolvers, the hosts of sites that time out through the system resolver,
 * then the public resolvers.
 */
fun VpnState.applyDnsConfig(
    config: JSONObject, ruDirect: Boolean, ruDomains: List<String>, extraDomains: List<String>, aiServices: Collection<String>,
    dnsServers: List<String>, fingerprint: UtlsFingerprint, routedDomains: List<String>, dynamicIps: List<String>, context: Context?,
) {
    val servers = JSONArray()
    if (ruDirect) servers.put(JSONObject().put("address", "77.88.8.8").put("domains", buildDomainList(ruDomains, extraDomains)))
    val aiDomains = serviceDomains(aiServices)
    if (aiDomains.isNotEmpty()) dnsServers.forEach { servers.put(JSONObject().put("address", it).put("domains", JSONArray(aiDomains))) }
    if (routedDomains.isNotEmpty()) servers.put(JSONObject().put("address", "localhost").put("domains", JSONArray(routedDomains)))
    servers.put("1.1.1.1").put("8.8.8.8")
    config.put("dns", JSONObject().put("hosts", JSONObject()).put("servers", servers).put("queryStrategy", "UseIPv4"))
}

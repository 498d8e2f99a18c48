/*
 * Builds a complete Xray JSON configuration string each time the builder is invoked. It combines
 * the constructor's proxy settings with state read at call time: DNS servers, a snapshot of
 * dynamic IPs and hosts, active media services and the stored exit-down flag. The result has fixed
 * local SOCKS inbounds, plus a "proxy" outbound whose form depends on the mode, alongside direct,
 * blocked and helper outbounds. Routing rules are appended in a fixed order because Xray uses the
 * first rule that matches, and VpnState helpers add rules between the literal ones. DNS comes from
 * VpnState.applyDnsConfig and is then adjusted per mode; in TUN mode the routing rules are
 * replaced with a short DNS-and-direct set.
 */
package app.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements Function0<String>, so callers run it as builder() and get the config as text. No
 * result is cached, so each call re-reads DNS servers, snapshots, preferences and route state, and
 * builds a new JSON tree.
 */
class XrayConfigBuilder(
    private val proxyHost: String,
    private val proxyPort: Int,
    private val proxyUser: String,
    private val proxyPassword: String,
    private val ruDirect: Boolean,
    private val ruDomainsList: List<String>,
    private val context: Context?,
    private val tunMode: Boolean,
    private val proxyProtocol: String,
    private val localProxyMode: Boolean
) : Function0<String> {
    override fun invoke(): String {
        // A null context is passed through unchanged; VpnState decides what that yields.
        val dnsServers = VpnState.getDnsServers(context)
        // Keeps only configured servers that SmartDns knows, in their original order. If none
        // match, it uses the automatic resolvers instead. For example, configured [a, b] with only
        // b known gives [b]; configured [a] with nothing known gives SmartDns.autoResolvers. This
        // list later feeds applyDnsConfig and, in TUN mode, replaces the DNS server list outright.
        val lastOkDnsForBuild =
            dnsServers.filter { it in SmartDns.knownDnsServers }.ifEmpty { SmartDns.autoResolvers }
        // The IPs and hosts come from one snapshot, so the two lists used below belong to the same
        // moment.
        val snap = SiteTimeoutBypass.snapshotConfig()
        val dynIps = snap.ips
        val dynHosts = snap.hosts
        val mediaServicesForConfig =
            context?.let { MediaDirectPolicy.getActiveServices(it) } ?: emptySet()
        val allAiList = linkedSetOf<String>()
        // Stays false when context is null. It is true only when the stored route state reports
        // the exit as proven down, and it switches many rules below.
        var workingVpsForBuild = false
        context?.let { c ->
            val disabled =
                kotlin.synchronized(RouteManager.routeLock) {
                    val appContext = c.applicationContext
                    val loaded = RouteManager.loadState(appContext)
                    // The clear runs only when the down flag is set and the current time has
                    // reached exitDownUntilMs; before that moment the stored state is left as it
                    // is.
                    if (loaded.vpsExitDownProven &&
                        System.currentTimeMillis() >= loaded.exitDownUntilMs
                    ) {
                        RouteManager.clearExitDown(appContext, loaded)
                    }
                    // The lock block's value is the flag as it was read by loadState, and that
                    // value becomes workingVpsForBuild.
                    loaded.vpsExitDownProven
                }
            workingVpsForBuild = disabled
        }
        // Only outside TUN mode, the active media services minus "youtube" and "discord" go to
        // MediaDirectPolicy without DNS at the end. For example, active {youtube, x} gives {x}. In
        // TUN mode this set is empty and the full media set is applied later instead.
        val bypassServicesForConfig: Set<String> =
            if (tunMode) {
                emptySet()
            } else {
                mediaServicesForConfig.subtract(setOf("youtube", "discord"))
            }
        return JSONObject()
            .apply {
                put(
                    "inbounds",
                    JSONArray().apply {
                        // Main SOCKS inbound on loopback port 10818 with UDP enabled. Sniffing
                        // reads HTTP, TLS and QUIC so that routing can match on domains. Its tag
                        // "socks-in" is referred to by the local-proxy inbound rule below.
                        put(
                            JSONObject()
                                .put("tag", "socks-in")
                                .put("port", 10818)
                                .put("listen", "127.0.0.1")
                                .put("protocol", "socks")
                                .put("settings", JSONObject().put("udp", true))
                                .put(
                                    "sniffing",
                                    JSONObject()
                                        .put("enabled", true)
                                        .put(
                                            "destOverride",
                                            JSONArray()
                                                .put("http")
                                                .put("tls")
                                                .put("quic")
                                        )
                                        .put(
                                            "routeOnly",
                                            VpnState.isRouteOnly(
                                                ruDirect,
                                                allAiList,
                                                emptySet()
                                            )
                                        )
                                ),
                        )
                        // The telegram inbound on loopback port 10808 accepts connections only
                        // from this device.
                        put(
                            VpnState.socksInbound(
                                tag = "telegram-socks-in",
                                port = 10808,
                                listen = "127.0.0.1"
                            )
                        )
                        put(
                            VpnState.socksInbound(
                                tag = "telegram-socks-lan-in",
                                port = 10809,
                                listen = "0.0.0.0"
                            )
                        )
                        VpnState.addExtraInbounds(this)
                    },
                )

                // Empty in TUN mode, where the proxy outbound is a blackhole and needs no address.
                // Otherwise the host is resolved now, and the result is used both as the SOCKS
                // server address and for the DNS host mapping in local-proxy mode.
                val routedProxy =
                    if (tunMode) ""
                    else VpnState.resolveHost(proxyHost)

                // True when the selected server name, after trimming and lowercasing, is one of
                // the three listed spellings, or when the proxy port is 49039 or 49049. Its only
                // effect is to leave mux off in the default SOCKS outbound.
                val isWarpRemote =
                    when (AuthHelper.selectedServer.trim().lowercase()) {
                        "warp_remote",
                        "warp-remote",
                        "warpremote",
                        -> true

                        else -> false
                    } ||
                            proxyPort == 49039 ||
                            proxyPort == 49049

                // The server entry for the default SOCKS outbound only. Credentials are attached
                // only when a user name is set; an empty user sends no auth block, even if a
                // password is set.
                val proxyServer =
                    JSONObject()
                        .apply {
                            put("address", routedProxy)
                            put("port", proxyPort)
                            if (proxyUser.isNotEmpty()) {
                                put(
                                    "users",
                                    JSONArray()
                                        .put(
                                            JSONObject()
                                                .put("user", proxyUser)
                                                .put("pass", proxyPassword),
                                        ),
                                )
                            }
                        }

                // Branches are checked in order, so TUN mode wins over local-proxy mode. Each
                // branch yields an outbound tagged "proxy", and every rule that routes to "proxy"
                // depends on that tag.
                val proxyOutbound =
                    when {
                        // In TUN mode anything routed to "proxy" is dropped, because a blackhole
                        // outbound discards its traffic.
                        tunMode ->
                            JSONObject()
                                .put("tag", "proxy")
                                .put("protocol", "blackhole")
                        localProxyMode ->
                            JSONObject().apply {
                                // Any protocol other than socks5, http or https makes invoke throw
                                // IllegalArgumentException, so no config is returned at all.
                                require(proxyProtocol in setOf("socks5", "http", "https")) {
                                    "Unsupported proxy protocol"
                                }
                                put("tag", "proxy")
                                // Xray has no separate HTTPS outbound protocol. Here "https"
                                // becomes the "http" protocol, and TLS is added in streamSettings
                                // below.
                                put("protocol", if (proxyProtocol == "socks5") "socks" else "http")
                                // Uses proxyHost as given, not the resolved address. The DNS hosts
                                // entry added near the end maps this name to the resolved address
                                // when the two differ.
                                put(
                                    "settings",
                                    JSONObject().put(
                                        "servers",
                                        JSONArray().put(
                                            JSONObject()
                                                .put("address", proxyHost)
                                                .put("port", proxyPort)
                                                .apply {
                                                    if (proxyUser.isNotEmpty()) {
                                                        put(
                                                            "users",
                                                            JSONArray().put(
                                                                JSONObject()
                                                                    .put("user", proxyUser)
                                                                    .put("pass", proxyPassword)
                                                            )
                                                        )
                                                    }
                                                }
                                        )
                                    )
                                )
                                put(
                                    "streamSettings",
                                    JSONObject().apply {
                                        // For "https" only, TLS is added with the proxy host as
                                        // the server name, and certificate checks stay on because
                                        // allowInsecure is false.
                                        if (proxyProtocol == "https") {
                                            put("security", "tls")
                                            put("tlsSettings", JSONObject()
                                                .put("serverName", proxyHost)
                                                .put("allowInsecure", false))
                                        }
                                        // Socket options match the default branch: no TCP Fast
                                        // Open, no Nagle delay, keep-alive probes after 15 s idle
                                        // and every 5 s after that.
                                        put("sockopt", JSONObject()
                                            .put("tcpFastOpen", false)
                                            .put("tcpNoDelay", true)
                                            .put("tcpKeepAliveInterval", 5)
                                            .put("tcpKeepAliveIdle", 15))
                                    }
                                )
                            }
                        else ->
                            JSONObject()
                                .put("tag", "proxy")
                                .put("protocol", "socks")
                                .put("settings", JSONObject().put("servers", JSONArray().put(proxyServer)))
                                .put(
                                    "streamSettings",
                                    JSONObject()
                                        .put(
                                            "sockopt",
                                            JSONObject()
                                                .put("tcpFastOpen", false)
                                                .put("tcpNoDelay", true)
                                                .put("tcpKeepAliveInterval", 5)
                                                .put("tcpKeepAliveIdle", 15),
                                        ),
                                ).also { proxy ->
                                    if (!isWarpRemote) {
                                        // Mux shares one connection among concurrency -1 TCP
                                        // streams and 16 XUDP streams, and leaves UDP/443 out of
                                        // mux by using "skip". It is left out when isWarpRemote is
                                        // true.
                                        proxy.put(
                                            "mux",
                                            JSONObject()
                                                .put("enabled", true)
                                                .put("concurrency", -1)
                                                .put("xudpConcurrency", 16)
                                                .put("xudpProxyUDP443", "skip"),
                                        )
                                    }
                                }
                    }

                put(
                    "outbounds",
                    JSONArray().apply {
                        put(proxyOutbound)
                        // Round-tripping through toString makes a separate copy, so setting the
                        // tag to "proxy-telegram" leaves the original "proxy" outbound unchanged.
                        // The two outbounds share identical settings.
                        put(JSONObject(proxyOutbound.toString()).put("tag", "proxy-telegram"))
                        // Direct outbound that resolves domains to IPv4 only before connecting.
                        put(
                            JSONObject()
                                .put("tag", "direct")
                                .put("protocol", "freedom")
                                .put("settings", JSONObject().put("domainStrategy", "UseIPv4")),
                        )
                        put(JSONObject().put("tag", "blocked").put("protocol", "blackhole"))
                        put(VpnState.extraOutbound())
                        put(VpnState.auxiliaryOutbound())
                        // Added only when the exit-down flag is true, a context exists and the
                        // "enabled_v1" preference in "telegram_novps_v1" is set; otherwise that
                        // outbound does not appear in the config.
                        if (workingVpsForBuild && context != null && context.getSharedPreferences("telegram_novps_v1", android.content.Context.MODE_PRIVATE).getBoolean("enabled_v1", false)) {
                            put(VpnState.telegramNoVpsOutbound())
                        }
                    },
                )
                // Repeats the outbound list's condition with the same preference read. When it
                // holds, the telegram domain and IP rules below go to "direct" instead of "proxy".
                // Both checks must stay the same.
                val telegramRouteOutboundTag =
                    if (workingVpsForBuild && context != null && context.getSharedPreferences("telegram_novps_v1", android.content.Context.MODE_PRIVATE).getBoolean("enabled_v1", false)) "direct" else "proxy"
                // Dynamic IPs and hosts from the snapshot are used only while the exit is not
                // flagged down. Otherwise both lists are empty, which skips the dynamic IP rules
                // and empties safeDynamicIps.
                val shouldDeployDynamicRoutes = !workingVpsForBuild
                val routedDnsIps =
                    if (shouldDeployDynamicRoutes) dynIps else emptyList()
                val routedDomains =
                    if (shouldDeployDynamicRoutes) dynHosts else emptyList()
                put(
                    "routing",
                    JSONObject()
                        .put("domainStrategy", "AsIs")
                        .put(
                            "rules",
                            JSONArray().apply {
                                // In local-proxy mode this inbound rule is placed first, so it
                                // takes precedence over everything that follows.
                                if (localProxyMode) VpnState.addInboundRule(this, "socks-in")
                                if (allAiList.isNotEmpty() && lastOkDnsForBuild.any { it.startsWith("https://") }) {
                                    VpnState.addDohRules(this, context)
                                }
                                // Route-state and base rules come before the literal rules below,
                                // so Xray checks them first.
                                VpnState.addRouteStateRules(this, context, workingVpsForBuild)
                                VpnState.addBaseRules(this)
                                // SmartDns package rules apply only with a context and outside TUN
                                // mode; otherwise an empty set is passed.
                                VpnState.addServiceRules(
                                    this,
                                    "proxy",
                                    allAiList,
                                    context,
                                    workingVpsForBuild,
                                    if (context != null && !tunMode) RouteManager.smartDnsPackages(context) else emptySet()
                                )

                                if (allAiList.isNotEmpty()) {
                                    put(
                                        JSONObject()
                                            .put("type", "field")
                                            .put("inboundTag", JSONArray().put("socks-in"))
                                            .put("network", "tcp,udp")
                                            .put("port", "53")
                                            .put("outboundTag", "ai-dns-out"),
                                    )

                                    val aiDnsIps =
                                        SmartDns.filterKnownIps(allAiList)

                                    // Используем только прямые UDP/TCP DNS IP-адреса.
                                    if (aiDnsIps.isNotEmpty() &&
                                        lastOkDnsForBuild.any { !it.contains("://") && VpnState.isIpAddress(it) }
                                    ) {
                                        val validXrayDns = lastOkDnsForBuild.filter { !it.contains("://") && VpnState.isIpAddress(it) }
                                        put(
                                            JSONObject()
                                                .put("type", "field")
                                                .put(
                                                    "ip",
                                                    JSONArray().apply { validXrayDns.forEach { put(it) } },
                                                )
                                                .put("port", "53")
                                                .put("outboundTag", "direct"),
                                        )
                                    }
                                }
                                // Private, loopback, link-local and multicast ranges, for both
                                // IPv4 and IPv6, go direct unless an earlier rule matched first.
                                put(
                                    JSONObject()
                                        .put("type", "field")
                                        .put(
                                            "ip",
                                            JSONArray()
                                                .put("10.0.0.0/8")
                                                .put("172.16.0.0/12")
                                                .put("192.168.0.0/16")
                                                .put("127.0.0.0/8")
                                                .put("169.254.0.0/16")
                                                .put("224.0.0.0/4")
                                                .put("::1/128")
                                                .put("fc00::/7")
                                                .put("fe80::/10"),
                                        )
                                        .put("outboundTag", "direct"),
                                )
                                // A null context is passed through to WebProxyManager unchanged.
                                VpnState.addWebProxyRules(this, WebProxyManager.getCandidateHosts(context))
                                // With ruDirect, port-53 traffic to the two listed addresses goes
                                // direct.
                                if (ruDirect) {
                                    put(
                                        JSONObject()
                                            .put("type", "field")
                                            .put("ip", JSONArray().put("77.88.8.8").put("77.88.8.1"))
                                            .put("port", "53")
                                            .put("outboundTag", "direct"),
                                    )
                                }
                                // The listed IPv6 prefixes are dropped for TCP and UDP.
                                put(
                                    JSONObject()
                                        .put("type", "field")
                                        .put(
                                            "ip",
                                            JSONArray()
                                                .put("2001:67c:4e8::/48")
                                                .put("2001:b28:f23c::/48")
                                                .put("2001:b28:f23d::/48")
                                                .put("2001:b28:f23f::/48")
                                                .put("2a0a:f280::/32"),
                                        )
                                        .put("network", "tcp,udp")
                                        .put("outboundTag", "blocked"),
                                )
                                // All UDP to port 443 is dropped unless an earlier rule matched.
                                // Clients that try QUIC get no reply there and must fall back to
                                // TCP.
                                put(
                                    JSONObject()
                                        .put("type", "field")
                                        .put("network", "udp")
                                        .put("port", "443")
                                        .put("outboundTag", "blocked"),
                                )
                                // Only TCP traffic is routed to the chosen tag; UDP to these
                                // domains falls through to the later rules.
                                put(
                                    JSONObject()
                                        .put("type", "field")
                                        .put(
                                            "domain",
                                            JSONArray()
                                                .put("telegram.org")
                                                .put("t.me")
                                                .put("telegram.me")
                                                .put("telegra.ph")
                                                .put("web.telegram.org")
                                                .put("core.telegram.org")
                                                .put("api.telegram.org")
                                                .put("telegram-cdn.org")
                                                .put("telesco.pe"),
                                        )
                                        .put("network", "tcp")
                                        .put("outboundTag", telegramRouteOutboundTag),
                                )
                                // The listed IPv4 ranges are also TCP-only and use the same tag as
                                // the domain rule above. Both rules must stay in step when the tag
                                // logic changes.
                                put(
                                    JSONObject()
                                        .put("type", "field")
                                        .put(
                                            "ip",
                                            JSONArray()
                                                .put("149.154.160.0/20")
                                                .put("149.154.166.0/24")
                                                .put("149.154.167.0/24")
                                                .put("149.154.175.0/24")
                                                .put("91.105.192.0/23")
                                                .put("91.108.4.0/22")
                                                .put("91.108.8.0/21")
                                                .put("91.108.16.0/21")
                                                .put("91.108.20.0/22")
                                                .put("91.108.36.0/23")
                                                .put("91.108.38.0/23")
                                                .put("91.108.56.0/22")
                                                .put("95.161.64.0/20")
                                                .put("109.239.140.0/24")
                                                .put("185.76.151.0/24"),
                                        )
                                        .put("network", "tcp")
                                        .put("outboundTag", telegramRouteOutboundTag),
                                )

                                // YouTube rules are added only while the exit is not flagged down.
                                if (!workingVpsForBuild && !bypassServicesForConfig.contains("youtube")) {
                                    VpnState.addYoutubeRules(this, context)
                                }

                                if (routedDnsIps.isNotEmpty()) {
                                    VpnState.addDynamicIpRules(this, routedDnsIps)
                                }
                                // Exit-down rules are added only when the flag is set and the
                                // config is for neither TUN nor local-proxy mode.
                                if (workingVpsForBuild && !tunMode && !localProxyMode) {
                                    VpnState.addExitDownRules(this)
                                }

                                // This ruDirect domain rule comes last, so any earlier rule that
                                // matches a listed domain wins over it.
                                if (ruDirect) {
                                    val directGoogle =
                                        VpnState.buildDomainList(ruDomainsList, emptyList())
                                    put(
                                        JSONObject()
                                            .put("type", "field")
                                            .put("domain", directGoogle)
                                            .put("outboundTag", "direct"),
                                    )
                                }
                            },
                        ),
                )

                // Only warnings and above are logged, and per-connection access logging is off.
                put("log", JSONObject().put("loglevel", "warning").put("access", "none"))

                val safeDynamicIps = buildList {
                    for (ip in routedDnsIps) {
                        if (routedDomains.none { host -> host.equals(ip, true) }) {
                            add(ip)
                        }
                    }
                }
                // Must run before the mode-specific edits below. They read "dns", and in
                // local-proxy mode also its "hosts" and "servers", through getJSONObject and
                // getJSONArray, which throw JSONException if applyDnsConfig has not created them.
                VpnState.applyDnsConfig(this, ruDirect, ruDomainsList, emptyList(), allAiList, lastOkDnsForBuild, UtlsFingerprint(), routedDomains, safeDynamicIps, context)
                if (localProxyMode) {
                    // Maps the proxy host name to the address resolved earlier, so the local-proxy
                    // outbound, which names the host, connects to that address. No entry is added
                    // when resolving returned the name unchanged.
                    if (routedProxy != proxyHost) getJSONObject("dns").getJSONObject("hosts").put(proxyHost, routedProxy)
                    getJSONObject("dns").getJSONArray("servers").let { a ->
                        for (i in 0 until a.length()) {
                            val v = a.opt(i)
                            if (v is String && v in setOf("1.1.1.1", "8.8.8.8")) a.put(i, "tcp://$v") else if (v is JSONObject && v.optString("address") in setOf("1.1.1.1", "8.8.8.8")) v.put("address", "tcp://" + v.getString("address"))
                        }
                    }
                }
                // In TUN mode DNS is rebuilt from lastOkDnsForBuild and the routing rules are
                // replaced. Every rule built above, including telegram, blocking and dynamic
                // rules, is discarded here.
                if (tunMode) {
                    val dns = getJSONObject("dns")
                    // The tag lets the routing rule below catch the DNS module's own queries and
                    // send them out directly.
                    dns.put("tag", "local-dns-transport")
                    if (dns.optJSONObject("hosts") == null) {
                        dns.put("hosts", JSONObject())
                    }

                    // The servers from applyDnsConfig are replaced by one entry per
                    // lastOkDnsForBuild address, each limited to IPv4 answers.
                    dns.put(
                        "servers",
                        JSONArray().apply {
                            lastOkDnsForBuild.forEach { server ->
                                put(
                                    JSONObject()
                                        .put("address", server)
                                        .put("queryStrategy", "UseIPv4"),
                                )
                            }
                        },
                    )

                    // Routing rules for the local DNS transport.
                    val localDnsRules = JSONArray()
                    localDnsRules.put(
                        JSONObject()
                            .put("type", "field")
                            .put("inboundTag", JSONArray().put("local-dns-transport"))
                            .put("outboundTag", "direct")
                    )
                    VpnState.addInboundRule(localDnsRules, "socks-dns-in")
                    VpnState.routeInbound(localDnsRules, "socks-dns-in", "direct")
                    VpnState.routeInbound(localDnsRules, "socks-direct-in", "direct")
                    // This replaces the whole rules array, leaving only the DNS-transport rule and
                    // the socks-dns-in and socks-direct-in rules from the helpers.
                    getJSONObject("routing").put("rules", localDnsRules)
                    // Applies every active media service, youtube and discord included, with DNS
                    // handling on, after the rules are replaced so the policy adds to the new
                    // array.
                    MediaDirectPolicy.apply(this, mediaServicesForConfig, includeDns = true, context = context)
                } else {
                    if (bypassServicesForConfig.isNotEmpty()) {
                        // Outside TUN mode only the set without youtube and discord is applied,
                        // without DNS handling, and nothing is applied when that set is empty.
                        MediaDirectPolicy.apply(this, bypassServicesForConfig, includeDns = false, context = context)
                    }
                }

            }.toString(2)
    }
}

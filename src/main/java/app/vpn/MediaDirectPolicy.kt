/*
 * Adds per-service direct routing to an Xray-style JSON config that the caller has already built,
 * changing its "dns", "outbounds" and "routing" sections in place. apply wraps the work so that
 * any exception is logged instead of thrown. Because JSONObject edits happen immediately, a
 * failure partway through leaves the config partly rewritten. applyInternal prepends DNS servers
 * and routing rules for each selected service ahead of the caller's entries, so the new rules win
 * under first-match routing. The remaining helpers build domain lists and map installed app
 * packages to the service keys that the caller passes back in as enabledPackages.
 */
package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.AntiblockVpnService
import app.vpn.DiscordFragment as DiscordFragmentConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless holder. Every method reads its settings from the context's preferences through
 * NovpsRemotePack on each call, so a preference change takes effect the next time the config is
 * built.
 */
internal object MediaDirectPolicy {
    /**
     * Package names that serviceForPackage collapses into the single key "youtube".
     */
    internal val youtubePackages = setOf(
        "com.google.android.youtube",
        "com.google.android.youtube.tv",
        "com.google.android.youtube.googletv",
        "com.google.android.youtube.tvunplugged",
        "com.google.android.apps.youtube.kids",
        "com.google.android.youtube.tvkids"
    )

    /**
     * Default domain list for the "youtube" service, used by getDomainList only when the
     * "yt_domains_v1" preference yields no usable list.
     */
    internal val youtubeDomains = listOf(
        "youtube.com",
        "youtu.be",
        "youtubekids.com",
        "youtube-nocookie.com",
        "googlevideo.com",
        "ytimg.com",
        "yt3.ggpht.com",
        "ggpht.com",
        "youtubei.googleapis.com",
        "youtube.googleapis.com",
        "youtube-ui.l.google.com",
        "yt.be"
    )

    /**
     * Entry point. config must already contain "dns" with a "servers" array, "outbounds",
     * "routing" with a "rules" array and, when includeDns is true, "inbounds". A missing key
     * throws inside applyInternal and ends up in CrashGuard.logCrash.
     */
    internal fun apply(
        config: JSONObject,
        enabledPackages: Set<String>,
        includeDns: Boolean,
        context: Context?
    ) {
        // runCatching also catches failures from preference reads, so a bad stored value degrades
        // to a partly patched config rather than crashing the VPN service.
        runCatching {
            applyInternal(
                config = config,
                enabledPackages = enabledPackages,
                includeDns = includeDns,
                context = context
            )
        }.onFailure { error ->
            CrashGuard.logCrash(
                null,
                "MediaDirectPolicy.apply wide=false tv=$includeDns",
                error
            )
        }
    }

    /**
     * Each service block reads the current arrays and writes new ones back, so the order of the
     * blocks decides the final order of DNS servers and rules.
     */
    private fun applyInternal(
        config: JSONObject,
        enabledPackages: Set<String>,
        includeDns: Boolean,
        context: Context?
    ) {
        // This policy only keeps the YouTube and Discord services.
        val selected = enabledPackages.intersect(setOf("youtube", "discord"))
        // With no recognised service selected, the config is left untouched.
        if (selected.isEmpty()) return
        val youtubeSelected = selected.contains("youtube")
        val discordSelected = selected.contains("discord")
        // Fetched once and shared by the "youtube" block; later blocks fetch it again but get the
        // same object.
        val dns = config.getJSONObject("dns")
        // Computed even when only "discord" is selected; it costs only preference reads.
        val youtubeDomainList = getDomainList(context)

        if (youtubeSelected) {
            // Domains matched by the new rule are resolved only by that server and do not fall
            // back to the others.
            dns.put("disableFallbackIfMatch", true)
            val existing = dns.getJSONArray("servers")
            // A stored URL that sanitizeDohUrl rejects (null) falls back to the same default as a
            // missing preference.
            val dohUrl =
                NovpsRemotePack.sanitizeDohUrl(
                    NovpsRemotePack.getStringPref(context, "yt_doh_v1", "https://dns.comss.one/dns-query")
                ) ?: "https://dns.comss.one/dns-query"

            val ytDnsRule = JSONObject()
            ytDnsRule.put("address", dohUrl)
            ytDnsRule.put("domains", JSONArray(youtubeDomainList.map { "domain:$it" }))
            ytDnsRule.put("skipFallback", true)
            ytDnsRule.put("queryStrategy", "UseIPv4")
            ytDnsRule.put("timeoutMs", 8000)

            // The new rule is placed first, ahead of the existing servers, so it gets first claim
            // on the listed domains.
            val merged = JSONArray().apply { put(ytDnsRule) }
            for (index in 0 until existing.length()) {
                merged.put(existing.get(index))
            }
            dns.put("servers", merged)
            // Reuses an existing "hosts" map, or attaches a new empty one before filling it.
            val hosts = dns.optJSONObject("hosts") ?: JSONObject().also { dns.put("hosts", it) }
            val host =
                dohUrl
                    .substringAfter("://")
                    .substringBefore("/")
                    .substringBefore(":")
            // Tried in order: stored IPv4 list, then SmartDns.plainDnsServers for that host
            // (skipped if empty), then a fixed address.
            val dohIps =
                NovpsRemotePack.normalizeIpv4s(NovpsRemotePack.getCsvPref(context, "yt_doh_ips_v1"))
                    ?: SmartDns.plainDnsServers[host]?.takeIf { it.isNotEmpty() }
                    ?: listOf("212.109.195.93")
            // A URL without "://" or a host leaves host empty, and then no hosts entry is written.
            if (host.isNotEmpty()) {
                hosts.put(host, JSONArray(dohIps))
            }
        }

        // Fragment settings for the "media-direct" outbound. A missing or whitespace-only
        // preference falls back to the default, so "  " becomes "tlshello".
        val packets = NovpsRemotePack.prefsOrNull(context)
            ?.getString("yt_frag_packets_v1", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "tlshello"
        val lengthValue = NovpsRemotePack.prefsOrNull(context)
            ?.getString("yt_frag_length_v1", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "1-10"
        val intervalValue = NovpsRemotePack.prefsOrNull(context)
            ?.getString("yt_frag_interval_v1", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "1-2"
        // Appended at the end because outbounds are looked up by tag, so their position does not
        // matter for routing.
        val outboundArray = config.getJSONArray("outbounds")
        outboundArray.put(
            JSONObject().apply {
                put("tag", "media-direct")
                put("protocol", "freedom")
                put(
                    "settings",
                    JSONObject().put("domainStrategy", "ForceIPv4").apply {
                        put(
                            "fragment",
                            JSONObject()
                                .put("packets", packets)
                                .put("length", lengthValue)
                                .put("interval", intervalValue)
                        )
                    }
                )
            }
        )

        // When includeDns is true the rules bind to "socks-in"; otherwise they bind to
        // "socks-dns-in".
        val socksTag = if (includeDns) "socks-in" else "socks-dns-in"
        val inboundTag = JSONArray().put(socksTag)
        val mediaRouteRules = JSONArray()

        if (youtubeSelected) {
            val prefs = NovpsRemotePack.prefsOrNull(context)
            // QUIC is off unless the preference has been explicitly stored as true.
            val allowQuic = if (prefs?.contains("yt_quic_v1") == true) {
                prefs.getBoolean("yt_quic_v1", false)
            } else {
                false
            }
            // UDP on port 443 to the listed domains goes to "blocked" by default. Blocking it
            // leaves the app to use TCP, which the next rule sends through the fragmenting
            // outbound.
            addDomainRule(
                mediaRouteRules,
                inboundTag,
                "udp",
                youtubeDomainList,
                if (allowQuic) "direct" else "blocked",
                "443"
            )
        }

        // All TCP to the listed domains, on any port, goes to "media-direct", which has no port
        // filter.
        if (youtubeSelected) {
            addDomainRule(mediaRouteRules, inboundTag, "tcp", youtubeDomainList, "media-direct", null)
        }

        if (discordSelected) {
            val discordDns = config.getJSONObject("dns")
            // Reads the preference file directly by name. Values outside 1000..12000, including
            // the stored default 0, become 4000; a value of 6000 stays 6000.
            val dnsTimeoutMs =
                context
                    ?.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE)
                    ?.getInt("discord_dns_timeout_ms_v1", 0)
                    ?.takeIf { it in 1000..12000 }
                    ?: 4000
            // optJSONArray tolerates a missing "servers" key here, unlike getJSONArray in the
            // "youtube" block.
            val existing = discordDns.optJSONArray("servers") ?: JSONArray()
            // The same domain rule array object is shared by both DoH servers below and is rebuilt
            // separately for routing.
            val stable = DiscordDomains.buildDomainRules(context)
            val serversArray = JSONArray()
            // Two local DoH resolvers with identical domain lists go first, so they take
            // precedence over the "youtube" server and the caller's servers.
            serversArray.put(
                JSONObject().apply {
                    put("address", "https+local://8.8.4.4/dns-query")
                    put("domains", stable)
                    put("skipFallback", true)
                    put("queryStrategy", "UseIPv4")
                    put("timeoutMs", dnsTimeoutMs)
                }
            )
            serversArray.put(
                JSONObject().apply {
                    put("address", "https+local://1.1.1.1/dns-query")
                    put("domains", stable)
                    put("skipFallback", true)
                    put("queryStrategy", "UseIPv4")
                    put("timeoutMs", dnsTimeoutMs)
                }
            )
            for (index in 0 until existing.length()) {
                serversArray.put(existing.get(index))
            }
            discordDns.put("servers", serversArray)
            discordDns.put("disableFallbackIfMatch", true)
            // Pins the two DoH host names to fixed IPs so that resolving the resolvers does not
            // loop back into DNS.
            val discordHosts = discordDns.optJSONObject("hosts") ?: JSONObject().also { discordDns.put("hosts", it) }
            discordHosts.put("dns.google", JSONArray().put("8.8.4.4"))
            discordHosts.put("cloudflare-dns.com", JSONArray().put("1.1.1.1"))
            val discordPrefs = NovpsRemotePack.prefsOrNull(context)
            if (discordPrefs?.contains("discord_tlsrec_v1") == true) {
                discordPrefs.getBoolean("discord_tlsrec_v1", true)
            }
            NovpsRemotePack.normalizeSplitPositions(
                discordPrefs?.getString("discord_split_pos_v1", null)
            )
            // If no preferences are available, this uses the same defaults as a blank preference.
            val discordFrag =
                NovpsRemotePack.prefsOrNull(context)?.let { prefs ->
                    DiscordFragmentConfig(
                        packets = prefs.getString("discord_frag_packets_v1", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "tlshello",
                        length = prefs.getString("discord_frag_length_v1", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "1-10",
                        interval = prefs.getString("discord_frag_interval_v1", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "1-2"
                    )
                } ?: DiscordFragmentConfig(
                    packets = "tlshello",
                    length = "1-10",
                    interval = "1-2"
                )

            // Separate tag "discord-direct", so Discord fragment settings can differ from the
            // "media-direct" ones.
            val discordOutboundArray = config.getJSONArray("outbounds")
            discordOutboundArray.put(
                JSONObject().apply {
                    put("tag", "discord-direct")
                    put("protocol", "freedom")
                    put(
                        "settings",
                            JSONObject().put("domainStrategy", "ForceIPv4").apply {
                                put(
                                    "fragment",
                                    JSONObject()
                                        .put("packets", discordFrag.packets)
                                        .put("length", discordFrag.length)
                                        .put("interval", discordFrag.interval)
                                )
                            }
                        )
                    }
                )

            // Uses the same inbound as the "youtube" rules, so both blocks follow includeDns.
            val discordInboundTag = JSONArray().put(socksTag)
            val discordDomainRules = DiscordDomains.buildDomainRules(context)
            val discordRuleArray = JSONArray()
            val discordPrefs2 = NovpsRemotePack.prefsOrNull(context)
            // UDP goes straight to "direct" unless the "discord_quic_set_v2" marker exists and
            // "discord_allow_quic_v1" is false.
            if (
                discordPrefs2?.contains("discord_quic_set_v2") != true ||
                discordPrefs2.getBoolean("discord_allow_quic_v1", true)
            ) {
                discordRuleArray.put(
                    JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", discordInboundTag)
                        put("network", "udp")
                        put("domain", discordDomainRules)
                        put("outboundTag", "direct")
                    }
                )
            } else {
                // Blocks QUIC on 443 first; because rules match in order, the following rule then
                // sends other UDP (for example voice traffic on other ports) direct.
                discordRuleArray.put(
                    JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", discordInboundTag)
                        put("network", "udp")
                        put("port", "443")
                        put("domain", discordDomainRules)
                        put("outboundTag", "blocked")
                    }
                )
                discordRuleArray.put(
                    JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", discordInboundTag)
                        put("network", "udp")
                        put("domain", discordDomainRules)
                        put("outboundTag", "direct")
                    }
                )
            }
                // TCP to the service domains goes through the fragmenting "discord-direct"
                // outbound.
                discordRuleArray.put(
                    JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", discordInboundTag)
                        put("network", "tcp")
                        put("domain", discordDomainRules)
                        put("outboundTag", "discord-direct")
                    }
                )
            // Keep the caller's rules after Discord-specific routing
            val discordExistingRules = config.getJSONObject("routing").getJSONArray("rules")
            // After this write, routing rules read as Discord rules, then the caller's original
            // rules.
            for (index in 0 until discordExistingRules.length()) {
                discordRuleArray.put(discordExistingRules.get(index))
            }
            config.getJSONObject("routing").put("rules", discordRuleArray)
        }

        // These rules now include the Discord ones, so the final order is "youtube" rules, Discord
        // rules, then the caller's original rules.
        val existingRules = config.getJSONObject("routing").getJSONArray("rules")
        for (index in 0 until existingRules.length()) {
            mediaRouteRules.put(existingRules.get(index))
        }
        // These two rules are appended last, so they only catch "socks-in" traffic not matched
        // earlier: DNS on port 53 goes to "ai-dns-out", and everything else goes direct.
        if (includeDns) {
            mediaRouteRules.put(
                JSONObject().apply {
                    put("type", "field")
                    put("inboundTag", JSONArray().put(socksTag))
                    put("port", "53")
                    put("outboundTag", "ai-dns-out")
                }
            )
            mediaRouteRules.put(
                JSONObject().apply {
                    put("type", "field")
                    put("inboundTag", JSONArray().put(socksTag))
                    put("outboundTag", "direct")
                }
            )
            // Turns off routeOnly for the matching inbound, so sniffed domains are also used as
            // destinations. getJSONObject throws if that inbound has no "sniffing" object.
            for (index in 0 until config.getJSONArray("inbounds").length()) {
                val inbound = config.getJSONArray("inbounds").getJSONObject(index)
                if (inbound.optString("tag") == socksTag) {
                    inbound.getJSONObject("sniffing").put("routeOnly", false)
                }
            }
        }
        config.getJSONObject("routing").put("rules", mediaRouteRules)

        val instagramSelected = selected.contains("instagram")
        // Builds DNS, an outbound and rules for "instagram". Its servers and rules are placed
        // ahead of everything written above.
        if (instagramSelected) {
            val dns = config.getJSONObject("dns")
            val existing = dns.optJSONArray("servers") ?: JSONArray()
            val dohUrl =
                NovpsRemotePack.sanitizeDohUrl(
                    NovpsRemotePack.getStringPref(
                        context,
                        "ig_doh_local_v1",
                        "https+local://8.8.4.4/dns-query"
                    )
                ) ?: "https+local://8.8.4.4/dns-query"
            val serversArray = JSONArray()
            serversArray.put(
                JSONObject().apply {
                    put("address", NovpsRemotePack.sanitizeDohUrl(NovpsRemotePack.getStringPref(context, "ig_q9_local_v1", "https+local://9.9.9.9/dns-query")) ?: "https+local://9.9.9.9/dns-query")
                    put("domains", InstagramDomains.toDomainJson(InstagramDomains.fbcdnDomains))
                    put("skipFallback", true)
                    put("queryStrategy", "UseIPv4")
                    put("timeoutMs", 6000)
                }
            )
            val q9FacebookRule =
                JSONObject().apply {
                    put("address", NovpsRemotePack.sanitizeDohUrl(NovpsRemotePack.getStringPref(context, "ig_q9_local_v1", "https+local://9.9.9.9/dns-query")) ?: "https+local://9.9.9.9/dns-query")
                    put("domains", InstagramDomains.toDomainJson(InstagramDomains.facebookDomains))
                    put("skipFallback", true)
                    put("queryStrategy", "UseIPv4")
                    put("timeoutMs", 6000)
                }
            // ECS matching is on when no preferences exist, when the key is absent, or when it is
            // stored as true.
            val ecsEnabled =
                NovpsRemotePack.prefsOrNull(context)?.let { prefs ->
                    !prefs.contains("ig_mqtt_ecs_v1") || prefs.getBoolean("ig_mqtt_ecs_v1", true)
                } ?: true
            if (ecsEnabled) {
                q9FacebookRule.put(
                    "expectIPs",
                    JSONArray().put(
                        NovpsRemotePack.validCidrOr(
                            NovpsRemotePack.getStringPref(context, "ig_meta_cidr_v1", "57.144.0.0/14"),
                            "57.144.0.0/14"
                        )
                    )
                )
            }
            serversArray.put(q9FacebookRule)
            val extras = NovpsRemotePack.normalizeDomains(NovpsRemotePack.getCsvPref(context, "ig_domain_extras_v1"))
            // The domain list is the base list plus stored extras, without repeats, while keeping
            // first-seen order.
            val dohRule =
                JSONObject().apply {
                    put("address", dohUrl)
                    put(
                        "domains",
                        InstagramDomains.toDomainJson(
                            (InstagramDomains.instagramDomains + (extras ?: emptyList())).distinct()
                        )
                    )
                    put("skipFallback", true)
                    put("queryStrategy", "UseIPv4")
                    put("timeoutMs", 6000)
                }
            dohRule.put(
                "clientIP",
                NovpsRemotePack.resolveClientSubnet(
                    NovpsRemotePack,
                    NovpsRemotePack.getStringPref(context, "ig_ecs_ip_v1", "8.8.8.8"),
                    NovpsRemotePack.prefsOrNull(context)?.getInt(
                        "ig_ecs_prefix_v1",
                        24
                    ) ?: 24
                ).address
            )
            serversArray.put(dohRule)
            // Final server order is the fbcdn rule, the facebook rule, the DoH rule, then earlier
            // servers.
            for (index in 0 until existing.length()) {
                serversArray.put(existing.get(index))
            }
            dns.put("servers", serversArray)
            dns.put("disableFallbackIfMatch", true)
            // Queries that match no server rule get no fallback, and stale cached answers are not
            // served.
            dns.put("disableFallback", true)
            dns.put("serveStale", false)
            val dnsHosts = dns.optJSONObject("hosts") ?: JSONObject().also { dns.put("hosts", it) }
            // The pinned host name comes from a preference that must pass normalizeDomains, or
            // defaults to "dns.google".
            val host =
                NovpsRemotePack.normalizeDomains(listOf(NovpsRemotePack.getStringPref(context, "ig_doh_host_v1", "dns.google")))?.firstOrNull()
                    ?: "dns.google"
            val dohIps = NovpsRemotePack.normalizeIpv4s(NovpsRemotePack.getCsvPref(context, "ig_doh_ips_v1"))
            dnsHosts.put(host, JSONArray(dohIps ?: InstagramDomains.primaryDnsServers))
            val q9Ips = NovpsRemotePack.normalizeIpv4s(NovpsRemotePack.getCsvPref(context, "ig_q9_ips_v1"))
            dnsHosts.put("dns.quad9.net", JSONArray(q9Ips ?: InstagramDomains.secondaryDnsServers))

            val outboundArray = config.getJSONArray("outbounds")
            // Sends traffic to a local SOCKS listener on port 10829 instead of dialing it
            // directly.
            outboundArray.put(
                JSONObject().apply {
                    put("tag", "instagram-direct")
                    put("protocol", "socks")
                    put("settings", JSONObject().put("servers", JSONArray().put(JSONObject().put("address", "127.0.0.1").put("port", 10829))))
                }
            )

            val routingRules = config.getJSONObject("routing").getJSONArray("rules")
            val instagramRoutingRules = JSONArray()
            val routeExtras = NovpsRemotePack.normalizeDomains(NovpsRemotePack.getCsvPref(context, "ig_domain_extras_v1"))
            // Merges the instagram base list and extras, then the facebook and fbcdn lists,
            // removing repeats twice so that first-seen order survives.
            val instagramDomains =
                (
                    (
                InstagramDomains.instagramDomains + (routeExtras ?: emptyList())
                    ).distinct() + InstagramDomains.facebookDomains + InstagramDomains.fbcdnDomains
                ).distinct()
            val domainArray = InstagramDomains.toDomainJson(instagramDomains)
            val socksTag = JSONArray().put("socks-dns-in")
            // Always binds to "socks-dns-in", whatever includeDns is. UDP 443 is blocked, and TCP
            // 443 goes to the SOCKS outbound.
            for (network in listOf("udp", "tcp")) {
                instagramRoutingRules.put(
                    JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", socksTag)
                        put("network", network)
                        put("port", "443")
                        put("domain", domainArray)
                        put("outboundTag", if (network == "udp") "blocked" else "instagram-direct")
                    }
                )
            }
            // TCP port 6503 is blocked for any destination on this inbound, since this rule has no
            // domain filter.
            instagramRoutingRules.put(
                JSONObject().apply {
                    put("type", "field")
                    put("inboundTag", socksTag)
                    put("network", "tcp")
                    put("port", "6503")
                    put("outboundTag", "blocked")
                }
            )
            // Instagram rules come first, ahead of every rule built earlier.
            for (index in 0 until routingRules.length()) {
                instagramRoutingRules.put(routingRules.get(index))
            }
            config.getJSONObject("routing").put("rules", instagramRoutingRules)
        }

        // "whatsapp" block, built like the instagram one: local DoH servers, pinned resolver IPs,
        // a SOCKS outbound on port 10831, and rules placed first.
        if (selected.contains("whatsapp")) {
            val dns = config.getJSONObject("dns")
            val existing = dns.optJSONArray("servers") ?: JSONArray()
            val dohLocalDefault = NovpsRemotePack.sanitizeDohUrl(NovpsRemotePack.getStringPref(context, "wa_doh_local_v1", "https+local://8.8.4.4/dns-query")) ?: "https+local://8.8.4.4/dns-query"
            val cfLocalDefault = NovpsRemotePack.sanitizeDohUrl(NovpsRemotePack.getStringPref(context, "wa_cf_doh_local_v1", "https+local://1.1.1.1/dns-query")) ?: "https+local://1.1.1.1/dns-query"
            val serversArray = JSONArray()
            // Each builder is called with both the Google and the Cloudflare local DoH URLs,
            // giving media queries for both and then graph queries for both.
            serversArray.put(WhatsAppDnsConfig.buildMediaQuery(context, dohLocalDefault))
            serversArray.put(WhatsAppDnsConfig.buildMediaQuery(context, cfLocalDefault))
            serversArray.put(WhatsAppDnsConfig.buildGraphQuery(context, dohLocalDefault))
            serversArray.put(WhatsAppDnsConfig.buildGraphQuery(context, cfLocalDefault))
            for (index in 0 until existing.length()) {
                serversArray.put(existing.get(index))
            }
            dns.put("servers", serversArray)
            dns.put("disableFallbackIfMatch", true)
            dns.put("disableFallback", true)
            dns.put("serveStale", false)
            val dnsHosts = dns.optJSONObject("hosts") ?: JSONObject().also { dns.put("hosts", it) }
            dnsHosts.put("dns.google", JSONArray(NovpsRemotePack.normalizeIpv4s(NovpsRemotePack.getCsvPref(context, "wa_doh_ips_v1")) ?: listOf("8.8.4.4")))
            dnsHosts.put("cloudflare-dns.com", JSONArray(NovpsRemotePack.normalizeIpv4s(NovpsRemotePack.getCsvPref(context, "wa_cf_doh_ips_v1")) ?: listOf("1.1.1.1")))
            val outboundArray = config.getJSONArray("outbounds")
            outboundArray.put(
                JSONObject().apply {
                    put("tag", "whatsapp-direct")
                    put("protocol", "socks")
                    put("settings", JSONObject().put("servers", JSONArray().put(JSONObject().put("address", "127.0.0.1").put("port", 10831))))
                }
            )

            val routingRules = config.getJSONObject("routing").getJSONArray("rules")
            val whatsappRoutingRules = JSONArray()
            val extras = NovpsRemotePack.normalizeDomains(NovpsRemotePack.getCsvPref(context, "wa_domain_extras_v1"))
            // Domain filters from WhatsAppDnsConfig plus stored extras, without repeats.
            val domainArray = (
                        WhatsAppDnsConfig.facebookDomains + (extras ?: emptyList())
                    ).distinct().let { WhatsAppDnsConfig.toDomainFilters(it) }
            val socksTag = JSONArray().put("socks-dns-in")
            for (network in listOf("udp", "tcp")) {
                whatsappRoutingRules.put(
                    JSONObject().apply {
                        put("type", "field")
                        put("inboundTag", socksTag)
                        put("network", network)
                        put("port", "443")
                        put("domain", domainArray)
                        put("outboundTag", if (network == "udp") "blocked" else "whatsapp-direct")
                    }
                )
            }
            // The XMPP-style port 5222 to listed domains also goes through the SOCKS outbound.
            whatsappRoutingRules.put(JSONObject().apply {
                put("type", "field"); put("inboundTag", socksTag); put("network", "tcp")
                put("port", "5222"); put("domain", domainArray); put("outboundTag", "whatsapp-direct")
            })
            val ipArray = JSONArray(WhatsAppDnsConfig.ipv4Cidrs.toList())
            val metaCidr = NovpsRemotePack.validCidrOr(NovpsRemotePack.getStringPref(context, "wa_meta_cidr_v1", "57.144.0.0/14"), "57.144.0.0/14")
            // IP rules cover connections without a sniffed domain. The configurable Meta CIDR is
            // allowed on 443 before the broader ipv4Cidrs list is blocked; first match decides.
            whatsappRoutingRules.put(JSONObject().apply { put("type", "field"); put("inboundTag", socksTag); put("network", "tcp"); put("port", "443"); put("ip", JSONArray().put(metaCidr)); put("outboundTag", "whatsapp-direct") })
            whatsappRoutingRules.put(JSONObject().apply { put("type", "field"); put("inboundTag", socksTag); put("network", "tcp"); put("port", "443"); put("ip", ipArray); put("outboundTag", "blocked") })
            whatsappRoutingRules.put(JSONObject().apply { put("type", "field"); put("inboundTag", socksTag); put("network", "tcp"); put("port", "5222"); put("ip", JSONArray().put(metaCidr)); put("outboundTag", "whatsapp-direct") })
            whatsappRoutingRules.put(JSONObject().apply { put("type", "field"); put("inboundTag", socksTag); put("network", "tcp"); put("port", "5222"); put("ip", ipArray); put("outboundTag", "blocked") })
            // Any remaining TCP 5222 on this inbound is blocked, whatever its destination.
            whatsappRoutingRules.put(JSONObject().apply { put("type", "field"); put("inboundTag", socksTag); put("network", "tcp"); put("port", "5222"); put("outboundTag", "blocked") })
            for (index in 0 until routingRules.length()) {
                whatsappRoutingRules.put(routingRules.get(index))
            }
            config.getJSONObject("routing").put("rules", whatsappRoutingRules)
        }
    }

    /**
     * Adds one field rule. Each domain gets the "domain:" prefix, so it also matches its
     * subdomains, and a null port leaves the rule unrestricted by port.
     */
    internal fun addDomainRule(
        array: JSONArray,
        inboundTag: JSONArray,
        network: String,
        domains: List<String>,
        outboundTag: String,
        port: String?
    ) {
        val rule = JSONObject()
        rule.put("type", "field")
        rule.put("inboundTag", inboundTag)
        rule.put("network", network)
        rule.put("domain", JSONArray(domains.map { "domain:$it" }))
        rule.put("outboundTag", outboundTag)
        if (port != null) {
            rule.put("port", port)
        }
        array.put(rule)
    }

    /**
     * A stored "yt_domains_v1" list replaces the defaults entirely, and stored extras are
     * appended. With base [a, b] and extras [b, c], the result is [a, b, c].
     */
    private fun getDomainList(context: Context?): List<String> {
        val baseList =
            NovpsRemotePack.normalizeDomains(
                NovpsRemotePack.getCsvPref(context, "yt_domains_v1")
            ) ?: youtubeDomains
        val extrasList =
            NovpsRemotePack.normalizeDomains(
                NovpsRemotePack.getCsvPref(context, "yt_domain_extras_v1")
            ) ?: emptyList()
        return (baseList + extrasList).distinct()
    }

    /**
     * Without a context no preferences can be read, so no service is active.
     */
    internal fun getActiveServices(context: Context?): Set<String> =
        if (context == null) {
            emptySet()
        } else {
            // Unknown packages are dropped. LinkedHashSet removes repeats in first-seen order, so
            // two "youtube" packages yield one "youtube" entry.
            AntiblockState
                .selectedPackages(context)
                .mapNotNull { pkg -> serviceForPackage(pkg) }
                .toCollection(LinkedHashSet())
        }

    /**
     * Branches are checked top to bottom. Only "com.discord" matches exactly, and the other
     * branches test set membership.
     */
    internal fun serviceForPackage(pkg: String): String? =
        when (pkg) {
            in youtubePackages -> "youtube"
            "com.discord" -> "discord"
            in InstagramDomains.instagramPackages -> "instagram"
            in WhatsAppDnsConfig.whatsAppPackages -> "whatsapp"
            else -> null
        }

    /**
     * False for an empty set. Otherwise each entry is run through serviceForPackage, and every
     * result must be "youtube" or "discord".
     */
    internal fun isOnlyDirectServices(services: LinkedHashSet<String>): Boolean =
        services.isNotEmpty() &&
            services.all { pkg ->
                when (serviceForPackage(pkg)) {
                    "youtube", "discord" -> true
                    else -> false
                }
            }
}

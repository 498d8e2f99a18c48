/*
 * Maps a fixed set of app packages to service ids, each service to a list of domain matcher
 * strings, and provider ids to ordered IPv4 resolver lists. Callers pass raw provider ids and
 * service sets in, and get back normalized ids, resolvers or a flat matcher list. Unknown provider
 * ids fall back to auto. Requested services are trimmed to those with a selected app, and
 * `domainMatcherValues` expands them. Order is kept throughout by linked maps and sets, so results
 * follow declaration order, not input order.
 */
package com.zalrotec.freeze.remote

object AiSmartDnsPolicy {
    const val CHATGPT_PACKAGE = "com.openai.chatgpt"
    const val GEMINI_PACKAGE = "com.google.android.apps.bard"
    const val GOOGLE_APP_PACKAGE = "com.google.android.googlequicksearchbox"
    const val CLAUDE_PACKAGE = "com.anthropic.claude"
    const val GROK_PACKAGE = "ai.x.grok"
    const val COPILOT_PACKAGE = "com.microsoft.copilot"
    const val NOTION_PACKAGE = "notion.id"

    const val SERVICE_OPENAI = "openai"
    const val SERVICE_GEMINI = "gemini"
    const val SERVICE_CLAUDE = "claude"
    const val SERVICE_GROK = "grok"
    const val SERVICE_COPILOT = "copilot"
    const val SERVICE_NOTION = "notion"

    const val PROVIDER_AUTO = "auto"
    const val PROVIDER_COMSS = "comss"
    const val PROVIDER_XBOX = "xbox"

    const val HOME_EGRESS_MARKER = "APK-SMARTDNS-HOME-EGRESS-V2"
    /**
     * Built with a string template, so it always contains `HOME_EGRESS_MARKER` after a "|".
     */
    const val BUILD_MARKER = "APK-DNS-DIRECT-V2|$HOME_EGRESS_MARKER"

    /**
     * `resolvers` is an ordered list of IPv4 address strings.
     */
    data class Provider(val id: String, val displayName: String, val resolvers: List<String>)

    /**
     * Ids must stay unique and must include `PROVIDER_AUTO`, because the lookups below call
     * `first` on the normalized id and would throw if auto were missing.
     */
    val providers = listOf(
        Provider(PROVIDER_AUTO, "Авто · Xbox + Comss", listOf("111.88.96.50", "212.109.195.93")),
        Provider(PROVIDER_COMSS, "Comss.one", listOf("212.109.195.93", "83.220.169.155")),
        Provider(PROVIDER_XBOX, "Xbox DNS", listOf("111.88.96.50", "111.88.96.51")),
    )

    /**
     * Object properties initialize in textual order, so this must stay below `providers`, or
     * `resolversFor` would read it before it is set.
     */
    val RESOLVER_IPV4: List<String> = resolversFor(PROVIDER_AUTO)

    /**
     * The linked map fixes the iteration order of `supportedServices`. That order in turn sets the
     * output order of `normalizeRequestedServices` and which service wins in `serviceForPackage`.
     */
    private val packagesByService: Map<String, Set<String>> = linkedMapOf(
        SERVICE_OPENAI to setOf(CHATGPT_PACKAGE),
        SERVICE_GEMINI to setOf(GEMINI_PACKAGE),
        SERVICE_CLAUDE to setOf(CLAUDE_PACKAGE),
        SERVICE_GROK to setOf(GROK_PACKAGE),
        SERVICE_COPILOT to setOf(COPILOT_PACKAGE),
        SERVICE_NOTION to setOf(NOTION_PACKAGE),
    )

    val supportedServices: Set<String> = packagesByService.keys

    // Unknown provider ids fall back to the automatic provider.
    fun normalizeProviderId(providerId: String?): String = providers.firstOrNull { it.id == providerId }?.id ?: PROVIDER_AUTO
    /**
     * Cannot throw while auto is listed, since normalization only returns an existing id; "foo"
     * resolves to auto's display name.
     */
    fun providerDisplayName(providerId: String?): String = providers.first { it.id == normalizeProviderId(providerId) }.displayName
    fun resolversFor(providerId: String?): List<String> = providers.first { it.id == normalizeProviderId(providerId) }.resolvers

    /**
     * Linear scan returning the first service whose set holds the package; `GOOGLE_APP_PACKAGE` is
     * in no set, so it yields null.
     */
    fun serviceForPackage(packageName: String): String? = packagesByService.entries.firstOrNull { it.value.contains(packageName) }?.key
    fun packagesForService(service: String): Set<String> = packagesByService[service] ?: emptySet()
    /**
     * Unknown ids come back unchanged as their own display name.
     */
    fun displayName(service: String): String = when (service) {
        SERVICE_OPENAI -> "ChatGPT"
        SERVICE_GEMINI -> "Gemini"
        SERVICE_CLAUDE -> "Claude"
        SERVICE_GROK -> "Grok"
        SERVICE_COPILOT -> "Copilot"
        SERVICE_NOTION -> "Notion"
        else -> service
    }

    // Keeps only requested services that have at least one of their apps selected.
    fun normalizeRequestedServices(selectedApps: Set<String>, requestedServices: Set<String>): Set<String> = supportedServices
        .filterTo(linkedSetOf()) { service -> service in requestedServices && packagesForService(service).any { it in selectedApps } }

    // Matchers of all supported services, deduplicated case-insensitively.
    fun domainMatcherValues(services: Set<String>): List<String> = services
        .asSequence()
        .filter { it in supportedServices }
        .flatMap { matchersFor(it).asSequence() }
        .distinctBy { it.lowercase() }
        .toList()

    /**
     * Returns "direct" for both values of `chainMode`.
     */
    fun transportOutbound(chainMode: Boolean): String = "direct"

    /**
     * True only when `bypassRussia` is false and no services are given; (false, {"openai"}) gives
     * false.
     */
    fun mainInboundRouteOnly(bypassRussia: Boolean, services: Set<String>): Boolean =
        !bypassRussia && services.isEmpty()

    /**
     * Unknown services map to an empty list, adding no matchers.
     */
    private fun matchersFor(service: String): List<String> = when (service) {
        SERVICE_OPENAI -> OPENAI_MATCHERS
        SERVICE_GEMINI -> GEMINI_MATCHERS
        SERVICE_CLAUDE -> CLAUDE_MATCHERS
        SERVICE_GROK -> GROK_MATCHERS
        SERVICE_COPILOT -> COPILOT_MATCHERS
        SERVICE_NOTION -> NOTION_MATCHERS
        else -> emptyList()
    }

    /**
     * Entries keep their prefix, and deduplication compares the whole lowercased string. So a
     * "domain:" and a "full:" entry for the same host would both survive.
     */
    private val OPENAI_MATCHERS = listOf(
        "domain:chat.com",
        "domain:chatgpt.com",
        "domain:crixet.com",
        "domain:oaistatic.com",
        "domain:oaiusercontent.com",
        "domain:openai.com",
        "domain:oaistatsig.com",
        "domain:sora.com",
        "full:challenges.cloudflare.com",
        "full:forwarder.workos.com",
        "domain:chatgpt.livekit.cloud",
        "full:host.livekit.cloud",
        "full:turn.livekit.cloud",
    )

    /**
     * "domain:gemini.google" and "domain:gemini.google.com" are distinct strings, so both are
     * emitted.
     */
    private val GEMINI_MATCHERS = listOf(
        "domain:gemini.google",
        "domain:gemini.google.com",
        "domain:bard.google.com",
        "full:ai.google.dev",
        "full:aistudio.google.com",
        "full:generativelanguage.googleapis.com",
        "full:proactivebackend-pa.googleapis.com",
        "full:robinfrontend-pa.googleapis.com",
        "full:alkalicore-pa.clients6.google.com",
        "full:alkalimakersuite-pa.clients6.google.com",
        "full:webchannel-alkalimakersuite-pa.clients6.google.com",
    )

    private val CLAUDE_MATCHERS = listOf(
        "domain:claude.ai",
        "domain:claude.com",
        "domain:anthropic.com",
        "domain:claudeusercontent.com",
        "domain:claude.site",
        "domain:servd-anthropic.com",
    )

    private val GROK_MATCHERS = listOf(
        "domain:grok.com",
        "domain:x.ai",
    )

    private val COPILOT_MATCHERS = listOf(
        "domain:copilot.com",
        "domain:copilot.microsoft.com",
        "full:sydney.bing.com",
        "domain:edgeservices.bing.com",
    )

    private val NOTION_MATCHERS = listOf(
        "domain:notion.com",
        "domain:notion.so",
        "domain:notion.site",
        "domain:notion-static.com",
        "domain:notionusercontent.com",
    )
}

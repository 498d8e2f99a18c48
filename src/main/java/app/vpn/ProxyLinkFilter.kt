package app.vpn

import com.zalrotec.freeze.remote.VlessEngine
import org.json.JSONArray

object ProxyLinkFilter {
    /**
     * True when the host of a vless:// link (between '@' and ':') is one of [blockedIps].
     */
    fun isBlockedVlessLink(link: String): Boolean {
        if (!link.startsWith("vless://")) return false
        val body = link.removePrefix("vless://").takeWhile { it != '/' && it != '?' && it != '#' }
        val hostPort = body.substringAfter('@', body)
        val host = hostPort.substringBefore(':', hostPort)
        return isBlockedIp(host)
    }

    val blockedIps = setOf("203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4")

    /**
     * A link is usable when it parses, has a non-blank id and host, has a port from 1 to 65535,
     * and its host is not listed.
     */
    fun isUsableLink(link: String?): Boolean {
        val cfg = VlessEngine.parseVlessUri(link ?: "") ?: return false
        return cfg.uuid.isNotBlank() && cfg.host.isNotBlank() &&
        cfg.port in 1..65535 && !isBlockedIp(cfg.host)
    }

    fun firstUsableLink(rules: JSONArray?): String? {
        if (rules == null) return null
        // Returns the first usable entry in array order, or null for a null array or one with no
        // usable entry.
        for (i in 0 until rules.length()) {
            val link = rules.optString(i, "")
            if (isUsableLink(link)) return link
        }
        return null
    }

    /**
     * Trailing dots and case are ignored, so TG.Relay.Example. maps to the fallback, while any
     * unlisted name gives null.
     */
    fun overrideHost(name: String): String? = name.trimEnd('.').lowercase().takeIf { it in blockedHosts }?.let { zapretFallbackHost }

    fun isBlockedIp(host: String?): Boolean = host?.trim()?.trimEnd('.') in blockedIps

    /** The name NetHelper calls [isBlockedIp] by. */
    fun isBlocked(host: String?): Boolean = isBlockedIp(host)

    // Host names that overrideHost maps to zapretFallbackHost.
    val blockedHosts = setOf(
        "relay.example",
        "www.relay.example",
        "tg.relay.example",
        )

    private const val zapretFallbackHost = "203.0.113.10"
}

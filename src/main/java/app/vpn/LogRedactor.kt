package app.vpn

/** Masks secrets in a log line before it is kept or sent: proxy links, UUIDs and session tokens. */
object LogRedactor {
    private val linkPattern = Regex("\\b(vless|vmess|trojan|ss|hysteria2|hy2|tuic|wireguard)://\\S+")
    private val uuidPattern = Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    private val tokenPattern = Regex("\\b[0-9a-fA-F]{24,}\\b")

    fun redact(line: String): String {
        var out = linkPattern.replace(line) { "${it.groupValues[1]}://***" }
        out = uuidPattern.replace(out, "***UUID***")
        return tokenPattern.replace(out, "***")
    }
}

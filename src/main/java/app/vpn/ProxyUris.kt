package app.vpn

import com.zalrotec.freeze.remote.VlessEngine

/** Proxy links and addresses as LineMapper's log rows write them. */
object ProxyUris {
    /** A link or URL as a log line shows it: link bodies and user ids masked. */
    fun buildLogLine(uri: String): String = LogRedactor.redact(uri)

    /** "a.b.c.d/prefix" trimmed, or null when the text is no IPv4 CIDR. */
    fun parseCidr(text: String): String? = NovpsRemotePack.validCidrOr(text, "").ifEmpty { null }

    /** The link that names a route: links that differ only in their #label are one. */
    fun canonicalUri(uri: String): String = VpnState.normalizeUri(uri)

    /** A vless link's transport (tcp, ws, grpc, xhttp, ...); "" for any other link. */
    fun transportKind(uri: String): String = VlessEngine.parseVlessUri(uri)?.type ?: ""
}

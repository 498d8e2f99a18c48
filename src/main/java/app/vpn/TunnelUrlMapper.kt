package app.vpn

import android.content.Context

internal class TunnelUrlMapper(
    private val sourceMarker: Int,
    private val appContext: Context,
    private val fetchReserve: Long,
    private val seenSha: LinkedHashSet<String>,
    private val deadline: Deadline,
) : (String) -> List<WhitelistManager.ParsedResult> {
    override fun invoke(vUrl: String): List<WhitelistManager.ParsedResult> {
        val fetched = WhitelistManager.probeSource(
            seenSha,
            fetchReserve,
            deadline,
            vUrl,
            sourceMarker,
        ) ?: return emptyList()
        val body = fetched.body ?: return emptyList()
        if (!body.contains("vless://", false)) return emptyList()
        return WhitelistManager.parseTunnelConfigs(
            appContext,
            body,
            fetched.lastModified,
            " tunnel",
            fetchReserve,
            WhitelistManager.describeSourceLabel(vUrl),
            WhitelistManager.cacheTtl(vUrl),
        )
    }
}

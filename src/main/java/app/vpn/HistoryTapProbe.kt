package app.vpn

import android.content.Context

/** Fast re-probe ("history tap") of white entries that worked before. */
object HistoryTapProbe {
    /** A lane counts while its hunt is the current one (no newer hunt or cancel replaced it). */
    fun isLaneEligible(lane: LaneState): Boolean = !VpnService.isLaneStopped(lane)

    /**
     * TCP connect time in ms to the entry of [uri], or -1 when it is no entry or does not answer;
     * the result is logged under [tag] with the time [nowMs] the probe was asked for.
     */
    fun probe(nowMs: Long, context: Context, uri: String, tag: String?): Long {
        val entry = WhitelistManager.parseEntry(uri) ?: return -1L
        val ms = try { WhitelistProbe.measureTcpConnect(entry.host, entry.port, null) } catch (e: Exception) { -1L }
        VpnState.log("history tap ${tag.orEmpty()} ${entry.host}:${entry.port} at $nowMs: ${if (ms < 0) "FAIL" else "${ms}ms"}")
        return ms
    }
}

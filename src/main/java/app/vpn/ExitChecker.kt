package app.vpn

import android.content.Context

/** Puts a white entry in front of an exit: the entry becomes the core's white hop for that exit. */
object ExitChecker {
    /** Entries are told apart by host and port; the rest of the link does not change the hop. */
    fun keyFor(uri: String): String = WhitelistManager.parseEntry(uri)?.let { "${it.host}:${it.port}" } ?: uri

    fun applyCandidate(ctx: Context, uri: String, exitUri: String) {
        VpnState.whiteHopEndpoint = uri
    }
}

package app.vpn

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket

/** Live probe of a white entry on probation: the entry must still answer while its probation is current. */
class WhiteEntryProbe(
    private val context: Context,
    private val uri: String,
    private val networkHandle: Int,
    private val networkKey: String,
    private val kind: ChainMode,
    private val token: Int,
    private val label: String,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (!PrewarmController.isProbationCurrent(context, uri, networkHandle, networkKey, kind, token)) return false
        val entry = WhitelistManager.parseEntry(uri) ?: return false
        return try {
            Socket().use { it.connect(InetSocketAddress(entry.host, entry.port), 3_000) }
            true
        } catch (_: Exception) {
            PrewarmController.log("white-entry $label: live-проба не прошла")
            false
        }
    }
}

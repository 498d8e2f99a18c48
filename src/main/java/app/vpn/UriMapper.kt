/*
 * Maps a string by kind. Kind 0 returns AuthHelper's VLESS link lookup, and other kinds return a
 * parsed whitelist entry.
 */
package app.vpn

import android.content.Context

class UriMapper(private val context: Context, private val kind: Int) : (String) -> Any? {
    override fun invoke(value: String): Any? {
        when (kind) {
            0 -> {
            val prepared = AuthHelper.findVlessLink(context, value)
            return prepared
        }
            else -> {
            // If no best source is found or the lookup throws, the input string itself is parsed.
            val pool = try {
                WhitelistManager.findBestSource(context, value)?.uri ?: value
            } catch (e: Exception) {
                value
            }
            val entry = WhitelistManager.parseEntry(pool)
            return entry
        }
        }
    }
}

/*
 * Builds domain rules for Discord traffic. A comma-separated list stored in shared preferences
 * replaces the built-in defaults, and each entry becomes a domain:-prefixed string in a JSONArray.
 */
package app.vpn

import android.content.Context
import org.json.JSONArray

object DiscordDomains {
    val defaultDomains = listOf(
        "discord.com",
        "discord.gg",
        "discordapp.com",
        "discordapp.net",
        "discordcdn.com",
        "discord.media",
        "cdn.discordapp.com",
        "gateway.discord.gg",
        "status.discord.com",
    )

    fun buildDomainRules(context: Context?): JSONArray {
        val remote = if (context != null) {
            val raw = context.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE)
                .getString("discord_domains_v1", null)?.trim().orEmpty()
            if (raw.isBlank()) {
                emptyList<String>()
            } else {
                // Entries are trimmed and lowercased and empty ones dropped, so " Discord.com,
                // ,x.gg" gives discord.com and x.gg. A stored value made only of commas falls back
                // to the defaults.
                raw.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            }
        } else {
            emptyList<String>()
        }
        val domains = remote.ifEmpty { defaultDomains }
        return JSONArray(domains.map { "domain:$it" })
    }
}

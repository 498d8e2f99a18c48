/*
 * Holds packet, length and interval settings as three unparsed strings.
 */
package app.vpn

data class DiscordFragment(
    val packets: String,
    val length: String,
    val interval: String,
)

package app.vpn

/** Whether the Telegram LAN alias was decided for the TUN, and whether it was added. */
data class LanAliasResult(val applied: Boolean, val enabled: Boolean?)

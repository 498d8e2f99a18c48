package app.vpn

/** A fast-reserve entry as stored: the raw vless link it was parsed from. */
data class ReserveEntry(val raw: String)

package app.vpn

/** ARGB colours of the notification status: good, medium and bad pings, and the accent. */
object StatusColors {
    const val good = -0xb350b0
    const val medium = -0x3ef9
    const val bad = -0xbbcca
    const val accent = -0xde690d
}

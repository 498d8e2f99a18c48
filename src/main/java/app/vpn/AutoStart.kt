package app.vpn

/** Automatic VPN starts (trusted Wi-Fi, restore); a user stop or revoke disables them. */
object AutoStart {
    @Volatile @JvmField var enabled = true

    fun disable() {
        enabled = false
    }
}

package app.vpn

/** Timing rules of the white-entry passes. */
object VpnPolicy {
    /**
     * How long an exit-check pass keeps going after its first working entry, for a faster one:
     * the 1.5 s grace that [WhitelistProbe.runProbe] gives late answers.
     */
    fun retryCooldownMs(): Long = 1500L
}

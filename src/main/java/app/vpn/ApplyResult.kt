package app.vpn

/**
 * Result of an apply step: success flag, stage reached and pack version.
 */
data class ApplyResult(val ok: Boolean, val stage: String, val packVersion: Int)

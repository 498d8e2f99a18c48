package app.vpn

/**
 * Result of an apply step: pack version, stage reached and success flag.
 */
data class ApplyResult(val packVersion: Int, val stage: String, val ok: Boolean)

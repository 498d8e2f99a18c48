package app.vpn

/**
 * Outcome of a physical-network check; ok and requiresApproval are separate flags.
 */
data class PhysicalProof(val ok: Boolean, val reason: String, val apiOk: Boolean, val foreignOk: Boolean, val ruOnly: Boolean, val foreignMeasuredDown: Boolean, val requiresApproval: Boolean)

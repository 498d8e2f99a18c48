package app.vpn

/**
 * Outcome of a physical-network check; ok and complete are separate flags.
 */
data class PhysicalProof(val ok: Boolean, val detail: String, val apiOk: Boolean, val foreignOk: Boolean, val ruOnly: Boolean, val foreignMeasuredDown: Boolean, val complete: Boolean)

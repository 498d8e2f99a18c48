package app.vpn

/**
 * Probe result with a success flag and free-text detail.
 */
internal data class ProbeOut(val ok: Boolean, val detail: String)

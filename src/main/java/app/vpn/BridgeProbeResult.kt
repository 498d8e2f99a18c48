/*
 * Holds one bridge probe's success flag, a stage label and the elapsed milliseconds.
 */
package app.vpn

data class BridgeProbeResult(val ok: Boolean, val stage: String, val elapsedMs: Long)

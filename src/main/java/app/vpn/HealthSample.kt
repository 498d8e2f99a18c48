/*
 * One health-check result: success flag plus optional latency in milliseconds.
 */
package app.vpn

data class HealthSample(val ok: Boolean, val latencyMs: Long?)

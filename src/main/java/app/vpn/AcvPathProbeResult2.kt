package app.vpn

/** One path probe's diagnostic row, as LineMapper's PROBE_RESULT_ROW writes it. */
data class AcvPathProbeResult2(
    val diagnosticSignal: String,
    val diagnosticEmittedAtMs: Long,
    val diagnosticLatencyMs: Long,
    val fingerprint: String,
    val proxyTransport: String,
)

package app.vpn

/** A probed link and the port it was dialled on, as LineMapper's ENDPOINT_* read them. */
data class ProbeEndpoint(val uri: String, val port: Int)

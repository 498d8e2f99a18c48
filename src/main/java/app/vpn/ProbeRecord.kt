package app.vpn

/** Probe history of one white entry: last TCP success, last working use, last sighting, last TCP time. */
data class ProbeRecord(val lastTcpOk: Long, val lastWorking: Long, val lastSeen: Long, val tcpMs: Long?)

package app.vpn

data class ProbeResult3(val candidate: Candidate, @JvmField val tcpMs: Long) {
    // A stored result always describes a successful probe, so "ok" is constant.
    val endpoint get() = candidate
    val latencyMs get() = tcpMs

    override fun hashCode(): Int = (candidate.hashCode() * 31 + tcpMs.hashCode()) * 31 + true.hashCode()

    /**
     * The text also reports ok=true, matching the constant folded into hashCode.
     */
    override fun toString(): String = "Result(candidate=$candidate, tcpMs=$tcpMs, ok=true)"
}

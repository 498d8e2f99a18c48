package app.vpn

/** Socket read timeout a connection returns to once its handshake is done. */
class TimeoutPolicy(val readTimeoutMs: Int) {
    companion object {
        fun socketTimeoutMs(policy: TimeoutPolicy): Int = policy.readTimeoutMs
    }
}

package app.vpn

/** Rolling health of the tunnel probes: recent slow or timed-out latencies, cleared after a hard SOCKS failure. */
object ProbeHealth {
    class Window {
        val latencies = ArrayDeque<Long>()
        var timeouts = 0
    }

    private val window = Window()

    fun current(): Window = window

    fun record(h: Window, latencyMs: Long, detail: String, ok: Boolean, timeout: Boolean) = synchronized(h) {
        h.latencies.addLast(latencyMs)
        if (h.latencies.size > 24) h.latencies.removeFirst()
        if (!ok && (timeout || isTimeoutDetail(detail))) h.timeouts++
    }

    /** A refusal by the local SOCKS means the core restarted: old samples no longer apply. */
    fun needsReset(detail: String): Boolean = detail.startsWith("SOCKS отказал") || detail.startsWith("локальный SOCKS")

    fun reset(h: Window) = synchronized(h) {
        h.latencies.clear()
        h.timeouts = 0
    }

    fun isTimeoutDetail(detail: String): Boolean = detail.contains("Timeout") || detail.startsWith("не успела")
}

package app.vpn

// Mode 0 cleans a log line (keeping an "Auto: " prefix) before forwarding; other modes forward as is.
class LineForwarder(
    private val sink: (String) -> Unit,
    private val forwarder: Int
) : (String) -> Unit {
    override fun invoke(line: String) {
        when (forwarder) {
            0 -> {
                val cleaned = LogSanitizer.sanitizeLine(
                    if (line.startsWith("Auto: ")) line.removePrefix("Auto: ") else line
                )
                // The prefix is stripped before scrubbing so sanitizeLine never sees it, then put
                // back unchanged.
                sink(if (line.startsWith("Auto: ")) "Auto: $cleaned" else cleaned)
            }
            else -> sink(line)
        }
    }
}

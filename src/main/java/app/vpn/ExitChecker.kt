package app.vpn

/** Keys of the white entries that the exit checks and the carrier failure streaks are kept under. */
object ExitChecker {
    /** Entries are told apart by host and port; the rest of the link does not change the hop. */
    fun keyFor(uri: String): String = WhitelistManager.parseEntry(uri)?.let { "${it.host}:${it.port}" } ?: uri
}

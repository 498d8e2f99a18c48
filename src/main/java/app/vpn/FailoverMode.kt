package app.vpn

/** BYPASS runs through a white-entry chain, DIRECT straight to the exit. */
enum class FailoverMode { BYPASS, DIRECT }

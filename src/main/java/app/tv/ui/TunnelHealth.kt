package app.tv.ui

/** How the exit answered the probe after connecting. */
enum class TunnelHealth { HEALTHY, PARTIAL, UNRESPONSIVE, UNKNOWN }

package app.vpn

/** A requested bypass entry of RouteTable: a host name, or an IP range when [isCidr]. */
data class RouteEntry(val isCidr: Boolean)

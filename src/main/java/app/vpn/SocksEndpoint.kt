package app.vpn

/** The local SOCKS inbound of the core, on 127.0.0.1. */
data class SocksEndpoint(val port: Int)

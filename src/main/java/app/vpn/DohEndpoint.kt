/*
 * Pairs the IP address to connect to with the hostname used for TLS.
 */
package app.vpn

data class DohEndpoint(
    val connectIp: String,
    val tlsHost: String,
)

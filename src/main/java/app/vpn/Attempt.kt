/*
 * Pairs a URL with whether the attempt runs through the tunnel.
 */
package app.vpn

data class Attempt(val url: String, val viaTunnel: Boolean)

/*
 * Immutable host and port pair compared by value as a data class.
 */
package app.vpn

data class Endpoint(val host: String, val port: Int)

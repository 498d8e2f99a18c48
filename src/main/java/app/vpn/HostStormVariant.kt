/*
 * Immutable description of one host variant: id, host, port, transport and security strings.
 */
package app.vpn

data class HostStormVariant(
        val id: String,
        val host: String,
        val port: Int,
        val transport: String,
        val security: String
)

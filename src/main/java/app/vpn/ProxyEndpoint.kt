/*
 * Proxy connection settings whose toString shows only type, host and port, leaving the credentials
 * out.
 */
package app.vpn

data class ProxyEndpoint(
    val type: String,
    val host: String,
    val port: Int,
    val username: String,
    val pass: String,
    val name: String
) {
    override fun toString(): String = "${this.type} proxy $host:$port"
}

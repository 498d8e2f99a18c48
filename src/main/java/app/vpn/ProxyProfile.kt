/*
 * A named proxy profile whose toString shows only the name, never the address or settings.
 */
package app.vpn

internal data class ProxyProfile(
    val name: String,
    val address: String,
    val settings: ProxyEndpoint
) {
    override fun toString(): String {
        return "StandaloneProxyProfile($name)"
    }
}

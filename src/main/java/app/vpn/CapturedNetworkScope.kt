package app.vpn

/**
 * The network an update request went out on: the physical network, the default network, its
 * validation, the route generation and the local SOCKS proxy. Equal scopes mean nothing changed.
 */
data class CapturedNetworkScope(
    val networkHandle: Long?,
    val defaultNetworkHandle: Long?,
    val validated: Boolean,
    val routeGeneration: Int,
    val proxyActive: Boolean,
    val socksPort: Int,
)

typealias Scope = CapturedNetworkScope

/*
 * Holds a network's key, operator, Android Network handle and cellular flag.
 */
package app.vpn

import android.net.Network

data class NetworkScope(
    val key: String,
    val operator: String,
    val network: Network,
    val cellular: Boolean
)

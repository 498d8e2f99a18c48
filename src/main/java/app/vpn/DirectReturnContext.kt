/*
 * Immutable value of network key, route epoch, exit URI and generation.
 */
package app.vpn

data class DirectReturnContext(
    val networkKey: String,
    val routeEpoch: Int,
    val exitUri: String,
    val generation: Int,
)

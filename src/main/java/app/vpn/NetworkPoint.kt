/*
 * Immutable record of one network observation: epoch, key, transport and usability.
 */
package app.vpn

internal data class Point(
    val epoch: Int,
    val networkKey: String,
    val transport: String,
    val usable: Boolean
)

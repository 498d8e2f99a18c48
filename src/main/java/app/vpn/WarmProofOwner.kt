/*
 * Immutable snapshot of five fields; instances are equal only when every field matches.
 */
package app.vpn

data class WarmProofOwner(
    val generation: Int,
    val monitorEnabled: Boolean,
    val networkKey: String,
    val transport: String,
    val exitSelection: String,
)

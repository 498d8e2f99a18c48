/*
 * A value key made of a scope string, a dc number and a media flag.
 */
package app.vpn

data class StickyKey(
    val scopeKey: String,
    val dc: Int,
    val media: Boolean
)

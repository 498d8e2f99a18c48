/*
 * Groups an integer dc, a media flag and two byte arrays as one value.
 */
package app.vpn

data class HandshakeParse(
    val dc: Int,
    val isMedia: Boolean,
    val protoTag: ByteArray,
    val clientDecPrekeyIv: ByteArray,
)

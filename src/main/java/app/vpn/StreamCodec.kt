package app.vpn

/** How a byte stream goes over a websocket: [payload] transforms the bytes (the cipher), [frame] wraps them for the wire. */
class StreamCodec(val payload: Encoder, val frame: Encoder) {
    fun interface Encoder {
        fun encode(data: ByteArray): ByteArray
    }
}

package app.vpn

/**
 * Splits a byte stream into length-prefixed frames, buffering partial frames across feed calls;
 * the constructor header fixes the framing.
 */
class FrameSplitter(header: ByteArray) {

    /**
     * Decided once; besides passthrough, the framing never changes afterwards.
     */
    val shortHeader = header.contentEquals(marker)
    var buffer = ByteArray(0)
    var passthrough = false

    fun feed(block: ByteArray): List<ByteArray> {
        if (block.isEmpty()) return emptyList()
        // Once passthrough is set, each block comes back as a copy with no splitting.
        if (passthrough) return listOf(block.copyOf())
        // Appends to leftovers from earlier calls; the caller's array is copied, never kept.
        buffer = if (buffer.isEmpty()) block.copyOf() else buffer + block

        val frames = mutableListOf<ByteArray>()
        var position = 0
        while (position < buffer.size) {
            val remaining = buffer.size - position
            var headerLength = 4
            val bodyLength: Int = when {

                shortHeader -> {
                    if (remaining < 1) break              // lead byte itself still missing
                    val lead = buffer[position].toInt() and 0xFF
                    when (lead) {
                        // Long header {0x7F or 0xFF, three little-endian length bytes}; the length
                        // counts 4-byte units and is only read once all 4 header bytes are here.
                        0x7F, 0xFF -> {
                            // Example: 0x7F 0x02 0x01 0x00 gives 258 units, a 1032-byte body and a
                            // 1036-byte frame.
                            if (remaining < 4) break      // incomplete long header: wait for more
                            ((buffer[position + 1].toInt() and 0xFF) or
                                ((buffer[position + 2].toInt() and 0xFF) shl 8) or
                                ((buffer[position + 3].toInt() and 0xFF) shl 16)) * 4
                        }
                        // Short header: one length byte, low 7 bits in 4-byte units.
                        else -> {
                            // Example: lead 0x05 gives a 20-byte body and a 21-byte frame.
                            headerLength = 1
                            (lead and 0x7F) * 4
                        }
                    }
                }

                // Four-byte little-endian length with the high bit masked off.
                else -> {
                    if (remaining < 4) break              // high byte may not even have arrived
                    val rawLength = (buffer[position].toInt()     and 0xFF)         or
                            ((buffer[position + 1].toInt() and 0xFF) shl 8)        or
                            ((buffer[position + 2].toInt() and 0xFF) shl 16)       or
                            ((buffer[position + 3].toInt() and 0xFF) shl 24)
                    // Example: bytes 10 00 00 80 read as 0x80000010, masked to 16.
                    rawLength and 0x7FFFFFFF
                }
            }
            // Bodies above 2 MiB or of zero length are treated as unusable.
            if (bodyLength == 0 || bodyLength > 2 * 1024 * 1024) {
                // No usable length: forward the rest verbatim and pass all later input through unsplit.
                frames += buffer.copyOfRange(position, buffer.size)
                position = buffer.size
                passthrough = true
                break
            }

            // Each frame includes its header; bodyLength is at most 2 MiB here, so end cannot
            // overflow.
            val end = position + headerLength + bodyLength
            if (end > buffer.size) break                  // frame body still arriving
            frames += buffer.copyOfRange(position, end)
            position = end
        }
        // Keeps only the unconsumed tail; 30 bytes holding one 24-byte frame leave 6 for the next
        // call.
        buffer = if (position >= buffer.size) ByteArray(0) else buffer.copyOfRange(position, buffer.size)
        return frames
    }

    companion object {
        // Header that selects the short-header framing.
        val marker = byteArrayOf(0xEF.toByte(), 0xEF.toByte(), 0xEF.toByte(), 0xEF.toByte())
    }
}

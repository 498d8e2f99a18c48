/*
 * Checks TlsRecordSplitter, a stream wrapper that cuts a handshake record into two records in the
 * middle of a given host name and writes every other byte through unchanged.
 */
package app.vpn

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream

class TlsRecordSplitterTest {
    private val sni = "relay.example".toByteArray()

    @Test
    fun helloRecordIsSplitInsideTheHostNameAndLaterBytesPassThrough() {
        // The payload is 4 header bytes, 10 filler bytes, the 13-byte host name and 13 more filler
        // bytes, 40 in all; the record header is 0x16, 3, 1 and a two-byte length.
        val payload = byteArrayOf(1, 0, 0, 40) + ByteArray(10) + sni + ByteArray(13)
        val record = byteArrayOf(0x16, 3, 1, 0, payload.size.toByte()) + payload
        val out = ByteArrayOutputStream()
        TlsRecordSplitter(out, sni).apply { write(record); write(byteArrayOf(0x17, 3, 3)) }
        val bytes = out.toByteArray()
        // The first record's length is 4 + 10 + 13 / 2 = 20, so the cut falls after six host-name
        // bytes.
        val first = ((bytes[3].toInt() and 0xff) shl 8) or (bytes[4].toInt() and 0xff)
        assertEquals(4 + 10 + sni.size / 2, first)
        // The second five-byte header starts right after the first 20 payload bytes and must
        // announce the remaining 40 - 20 = 20.
        val second = bytes.copyOfRange(5 + first, 10 + first)
        assertArrayEquals(byteArrayOf(0x16, 3, 1, 0, (payload.size - first).toByte()), second)
        // Joining both record bodies must rebuild the original payload byte for byte.
        assertArrayEquals(payload, bytes.copyOfRange(5, 5 + first) + bytes.copyOfRange(10 + first, 10 + payload.size))
        assertArrayEquals(byteArrayOf(0x17, 3, 3), bytes.copyOfRange(bytes.size - 3, bytes.size))
    }

    @Test
    fun recordWithoutTheHostNamePassesWhole() {
        // A handshake record whose body lacks the host name is written as one unchanged record.
        val record = byteArrayOf(0x16, 3, 1, 0, 4, 1, 2, 3, 4)
        val out = ByteArrayOutputStream()
        TlsRecordSplitter(out, sni).write(record)
        assertArrayEquals(record, out.toByteArray())
    }
}

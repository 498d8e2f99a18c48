package app.vpn

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Splits the first TLS record, when it is a handshake record holding [sni], into two records that
 * break inside the host name, so that the name never stands whole in one record. All later bytes
 * pass through unchanged.
 */
class TlsRecordSplitter(out: OutputStream, private val sni: ByteArray) : FilterOutputStream(out) {
    private var first = true

    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (!first) {
            out.write(b, off, len)
            return
        }
        first = false
        val recordLength = if (len >= 5) ((b[off + 3].toInt() and 0xff) shl 8) or (b[off + 4].toInt() and 0xff) else -1
        val at = if (len >= 5 && b[off].toInt() == 0x16 && recordLength <= len - 5 && sni.isNotEmpty()) indexOf(b, off + 5, recordLength) else -1
        if (at < 0) {
            out.write(b, off, len)
            return
        }
        // Split point inside the payload: the middle of the host name.
        val split = at - (off + 5) + sni.size / 2
        out.write(header(b, off, split))
        out.write(b, off + 5, split)
        out.write(header(b, off, recordLength - split))
        out.write(b, off + 5 + split, len - 5 - split)
        out.flush()
    }

    private fun header(b: ByteArray, off: Int, length: Int) =
        byteArrayOf(b[off], b[off + 1], b[off + 2], (length ushr 8).toByte(), length.toByte())

    private fun indexOf(b: ByteArray, from: Int, count: Int): Int {
        for (i in from..from + count - sni.size) {
            if ((sni.indices).all { b[i + it] == sni[it] }) return i
        }
        return -1
    }
}

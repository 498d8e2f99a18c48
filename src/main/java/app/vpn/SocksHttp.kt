package app.vpn

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Small HTTP-over-SOCKS helpers of the whitelist fetch. */
object SocksHttp {
    /** The status code of an HTTP/1.x status line. */
    val statusLineRegex = Regex("^HTTP/\\d(?:\\.\\d)?\\s+(\\d{3})")

    /** Reads until [buffer] is full or the stream ends; returns the bytes read. */
    fun readFully(input: InputStream, buffer: ByteArray): Int = WhitelistProbe.readFully(input, buffer)
}

/**
 * Reads a body of [length] bytes, or to the end of the stream when [length] is -1, at most [max]
 * bytes; [beforeRead] runs before each read (deadline and cancel checks).
 */
fun InputStream.readLimitedBody(length: Int, max: Int, beforeRead: () -> Unit): ByteArray {
    val out = ByteArrayOutputStream(if (length in 1..max) length else 8192)
    val chunk = ByteArray(8192)
    val limit = if (length >= 0) minOf(length, max) else max
    while (out.size() < limit) {
        beforeRead()
        val read = read(chunk, 0, minOf(chunk.size, limit - out.size()))
        if (read < 0) break
        out.write(chunk, 0, read)
    }
    return out.toByteArray()
}

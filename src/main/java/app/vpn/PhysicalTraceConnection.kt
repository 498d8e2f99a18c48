/*
 * Acts as a one-shot HttpURLConnection. connect opens the factory socket to port 80 at a fixed
 * IPv4 address, and getResponseCode sends a fixed GET and parses the status line. A volatile label
 * moves through OPEN, CONNECT, WRITE and READ and ends at COMPLETE, FAILED or CLOSED. The first
 * status or exception is cached for later calls. disconnect is not synchronized, so another thread
 * can call it to abort a blocked step.
 */
package app.vpn

import java.io.EOFException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Socket
import java.net.SocketException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Minimal HTTP connection over a socket from the factory: sends a fixed trace request to 1.1.1.1
// and only reads the status line.
class PhysicalTraceConnection(
    private val factory: () -> Socket
) : HttpURLConnection(URL("http://1.1.1.1/cdn-cgi/trace")) {
    /**
     * First failure from connect or getResponseCode; once it is set, both methods rethrow it
     * instead of retrying.
     */
    private var allowLogs: Exception? = null

    @Volatile
    private var routeEpoch = "NEW"
    /** The progress label, read by the probe that runs this connection. */
    val stage: String get() = routeEpoch
    /**
     * Set by disconnect and never cleared; checkNotClosed turns it into a SocketException after
     * each blocking call.
     */
    private val channel = AtomicBoolean(false)
    private var transport: Int? = null
    /**
     * Holds the live socket; disconnect swaps in null, so the socket is closed at most once.
     */
    private val phase = AtomicReference(null as Socket?)

    private fun checkNotClosed() {
        if (channel.get()) {
            throw SocketException("Physical control is closed")
        }
    }

    @Synchronized
    override fun getResponseCode(): Int {
        transport?.let { return it }
        allowLogs?.let { throw it }
        return try {
            // requestMethod stays GET unless a caller changes it; any other method fails, and that
            // failure is cached like any other error.
            if (requestMethod != "GET") {
                throw ProtocolException("Physical control requires GET")
            }
            connect()
            checkNotClosed()
            val socket = phase.get()
                ?: throw SocketException("Physical control is closed")
            routeEpoch = "WRITE"
            socket.getOutputStream().write(REQUEST)
            checkNotClosed()
            routeEpoch = "READ"
            val input = socket.getInputStream()
            val bytes = ByteArray(512)
            // Reads one byte at a time so nothing past the status line is consumed. Byte 10 ends
            // the line and a trailing CR is dropped, so "HTTP/1.1 200 OK\r\n" gives 200. At most
            // 511 bytes may come before the newline.
            for (i in 0 until 512) {
                val byte = input.read()
                checkNotClosed()
                if (byte < 0) {
                    throw EOFException("EOF before physical HTTP status")
                }
                if (byte == 10) {
                    val line = String(bytes, 0, i, Charsets.UTF_8).removeSuffix("\r")
                    val s = STATUS.matchEntire(line)?.groupValues?.get(1)?.toInt()
                        ?: throw ProtocolException("Invalid physical HTTP status")
                    transport = s
                    this.responseCode = s
                    routeEpoch = "COMPLETE"
                    return s
                }
                bytes[i] = byte.toByte()
            }
            throw ProtocolException("Physical HTTP status exceeds 512 bytes")
        } catch (cause: Exception) {
            allowLogs = cause
            if (!channel.get()) {
                routeEpoch = "FAILED"
            }
            disconnect()
            throw cause
        }
    }

    override fun disconnect() {
        channel.set(true)
        // A finished or failed probe keeps its final label; any earlier stage becomes CLOSED.
        if (routeEpoch !in listOf("COMPLETE", "FAILED")) {
            routeEpoch = "CLOSED"
        }
        try {
            phase.getAndSet(null)?.close()
        } catch (_: Exception) {
        }
        connected = false
    }

    override fun usingProxy(): Boolean = false

    @Synchronized
    override fun connect() {
        allowLogs?.let { throw it }
        checkNotClosed()
        // getResponseCode calls connect itself, so an instance that is already connected does not
        // reopen.
        if (connected) {
            return
        }
        try {
            routeEpoch = "OPEN"
            val socket = factory()
            phase.set(socket)
            checkNotClosed()
            routeEpoch = "CONNECT"
            socket.connect(InetSocketAddress(
                InetAddress.getByAddress(byteArrayOf(1.toByte(), 1.toByte(), 1.toByte(), 1.toByte())),
                80
            ), getConnectTimeout())
            checkNotClosed()
            // Applies the read timeout to the blocking reads in getResponseCode.
            socket.soTimeout = readTimeout
            connected = true
        } catch (cause: Exception) {
            allowLogs = cause
            if (!channel.get()) {
                routeEpoch = "FAILED"
            }
            disconnect()
            throw cause
        }
    }

    companion object {
        private val REQUEST =
            "GET /cdn-cgi/trace HTTP/1.1\r\nHost: 1.1.1.1\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8)
        /**
         * Accepts HTTP/1.0 or 1.1 and a code from 100 to 599, then an optional space or tab and
         * printable reason text. "HTTP/1.1 204" on its own also matches.
         */
        private val STATUS = Regex("HTTP/1\\.[01] ([1-5][0-9]{2})(?:[ \\t][\\x20-\\x7E\\t]*)?")
    }
}

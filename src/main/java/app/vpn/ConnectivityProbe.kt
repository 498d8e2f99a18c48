package app.vpn

import android.os.SystemClock
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The layered check of the core's SOCKS inbound, one line per layer: SOCKET_CREATE, TCP, GREETING,
 * CONNECT, TLS_CERT_HOST (https targets) and HTTP. The first failing layer ends the run.
 */
object ConnectivityProbe {
    const val TARGET_URL = "https://www.google.com/generate_204"

    /** The target of the layered steps; DiagnosticReport.redirected may point it at another server. */
    fun target(): URL = URL(DiagnosticReport.redirected(TARGET_URL))

    fun port(url: URL): Int = if (url.port > 0) url.port else url.defaultPort

    fun probe(label: String, socketFactory: SocketFactory, endpoint: SocksEndpoint): List<String> {
        val lines = mutableListOf<String>()
        val url = target()
        val port = port(url)
        var socket: Socket? = null
        var stream: Socket? = null
        fun step(name: String, block: () -> String): Boolean {
            val started = SystemClock.elapsedRealtime()
            return try {
                val detail = block()
                lines += "$label: $name OK ${SystemClock.elapsedRealtime() - started}ms $detail".trimEnd()
                true
            } catch (e: Exception) {
                lines += "$label: $name FAIL ${e.javaClass.simpleName}: ${e.message}"
                false
            }
        }
        try {
            step("SOCKET_CREATE") { socket = socketFactory.createSocket(); "" } &&
                step("TCP") {
                    socket!!.connect(InetSocketAddress("127.0.0.1", endpoint.port), 3000)
                    socket!!.soTimeout = 5000
                    "127.0.0.1:${endpoint.port}"
                } &&
                step("GREETING") { greet(socket!!.getInputStream(), socket!!.getOutputStream()) } &&
                step("CONNECT") { connect(socket!!.getInputStream(), socket!!.getOutputStream(), url.host, port) } &&
                (url.protocol != "https" || step("TLS_CERT_HOST") {
                    val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, url.host, port, true) as SSLSocket
                    tls.startHandshake()
                    stream = tls
                    (tls.session.peerCertificates.first() as X509Certificate).subjectX500Principal.name
                }) &&
                step("HTTP") { get(stream ?: socket!!, url); "204" }
        } finally {
            runCatching { stream?.close() }
            runCatching { socket?.close() }
        }
        return lines
    }

    private fun greet(input: InputStream, output: OutputStream): String {
        output.write(byteArrayOf(5, 1, 0))
        output.flush()
        val reply = ByteArray(2).also { DataInputStream(input).readFully(it) }
        if (reply[0].toInt() != 5 || reply[1].toInt() != 0) throw SocksReplyException(reply[1].toInt() and 0xFF)
        return "no-auth"
    }

    private fun connect(input: InputStream, output: OutputStream, host: String, port: Int): String {
        val name = host.toByteArray()
        output.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
        output.flush()
        val data = DataInputStream(input)
        val head = ByteArray(4).also { data.readFully(it) }
        if (head[1].toInt() != 0) throw SocksReplyException(head[1].toInt() and 0xFF)
        // The bound address after the head: IPv4, a name with its length, or IPv6; then the port.
        val skip = when (head[3].toInt()) { 1 -> 4; 4 -> 16; else -> data.readUnsignedByte() }
        data.readFully(ByteArray(skip + 2))
        return "$host:$port"
    }

    /** GETs [url] over [socket]; anything but 204 No Content throws HttpStatusException. */
    fun get(socket: Socket, url: URL) {
        val hostHeader = if (url.port > 0) "${url.host}:${url.port}" else url.host
        socket.getOutputStream().apply {
            write("GET ${url.file.ifEmpty { "/" }} HTTP/1.1\r\nHost: $hostHeader\r\nConnection: close\r\n\r\n".toByteArray())
            flush()
        }
        val status = socket.getInputStream().bufferedReader().readLine() ?: throw java.io.EOFException("no status line")
        val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: -1
        if (code != 204) throw HttpStatusException(code, "generate_204")
    }
}

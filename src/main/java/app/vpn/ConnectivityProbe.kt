package app.vpn

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.SocketFactory

/**
 * The layered check of the core's SOCKS inbound, run by [TvLayeredDiagnostic]: SOCKET_CREATE, TCP to
 * the inbound, the SOCKS GREETING and CONNECT to the target, then TLS_CERT_HOST and HTTP. The first
 * failing layer ends the run.
 */
object ConnectivityProbe {
    const val TARGET_URL = "https://www.google.com/generate_204"

    /** The target of the layered steps; DiagnosticReport.redirected may point it at another server. */
    fun target(): URL = URL(DiagnosticReport.redirected(TARGET_URL))

    fun port(url: URL): Int = if (url.port > 0) url.port else url.defaultPort

    fun probe(label: String, socketFactory: SocketFactory, endpoint: SocksEndpoint): List<String> =
        TvLayeredDiagnostic.runDiagnostic(label, socketFactory) { socket, register, step ->
            val url = target()
            step("TCP", { socket.connect(InetSocketAddress("127.0.0.1", endpoint.port), 3000) })
            step("GREETING", { greet(socket) })
            step("CONNECT", { connect(socket, url.host, port(url)) })
            TvLayeredDiagnostic.addProbes(socket, register, step)
        }

    private fun greet(socket: Socket) {
        socket.getOutputStream().apply { write(byteArrayOf(5, 1, 0)); flush() }
        val reply = ByteArray(2).also { DataInputStream(socket.getInputStream()).readFully(it) }
        if (reply[0].toInt() != 5 || reply[1].toInt() != 0) throw SocksReplyException(reply[1].toInt() and 0xFF)
    }

    private fun connect(socket: Socket, host: String, port: Int) {
        val name = host.toByteArray()
        socket.getOutputStream().apply {
            write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
            flush()
        }
        val data = DataInputStream(socket.getInputStream())
        val head = ByteArray(4).also { data.readFully(it) }
        if (head[1].toInt() != 0) throw SocksReplyException(head[1].toInt() and 0xFF)
        // The bound address after the head: IPv4, a name with its length, or IPv6; then the port.
        val skip = when (head[3].toInt()) { 1 -> 4; 4 -> 16; else -> data.readUnsignedByte() }
        data.readFully(ByteArray(skip + 2))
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

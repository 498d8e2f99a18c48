package app.vpn

import java.net.Socket

/**
 * A step on one SOCKS socket, chosen by [mode]: 0 the GREETING (no authentication), 1 the CONNECT
 * to [ConnectivityProbe.target]; 2 closes the socket when its request is cancelled or done.
 */
class SocksHandshake(private val socket: Socket, private val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                socket.getOutputStream().apply { write(byteArrayOf(5, 1, 0)); flush() }
                val reply = TvLayeredDiagnostic.readFully(socket.getInputStream(), 2)
                if (reply[0].toInt() != 5 || reply[1].toInt() != 0) throw SocksReplyException(reply[1].toInt() and 0xFF)
            }
            1 -> {
                val url = ConnectivityProbe.target()
                val name = url.host.toByteArray()
                val port = ConnectivityProbe.port(url)
                socket.getOutputStream().apply {
                    write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
                    flush()
                }
                val input = socket.getInputStream()
                val head = TvLayeredDiagnostic.readFully(input, 4)
                if (head[1].toInt() != 0) throw SocksReplyException(head[1].toInt() and 0xFF)
                // The bound address after the head: IPv4, a name with its length, or IPv6; then the port.
                val skip = when (head[3].toInt()) { 1 -> 4; 4 -> 16; else -> TvLayeredDiagnostic.readFully(input, 1)[0].toInt() and 0xFF }
                TvLayeredDiagnostic.readFully(input, skip + 2)
            }
            2 -> try { socket.close() } catch (_: Exception) {}
        }
    }
}

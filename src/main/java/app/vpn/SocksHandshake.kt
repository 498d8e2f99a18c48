package app.vpn

import java.net.Socket

/** A step on one SOCKS socket, chosen by [mode]; mode 2 closes the socket when its request is cancelled or done. */
class SocksHandshake(private val socket: Socket, private val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            2 -> try { socket.close() } catch (_: Exception) {}
        }
    }
}

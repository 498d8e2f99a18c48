package app.vpn

import java.net.InetAddress
import java.nio.channels.SocketChannel

/**
 * addrIdx is a position in addrs, and channel stays null until a socket is opened.
 */
data class PendingConnection(
        val key: String,
        val port: Int,
        val addrs: List<InetAddress>,
        var addrIdx: Int = 0,
        val startedNanos: Long,
        var channel: SocketChannel? = null
) {
    /**
     * Prints every field under the shorter name Pend. New fields must be added here by hand.
     */
    override fun toString(): String =
            "Pend(key=$key, port=$port, addrs=$addrs, addrIdx=$addrIdx, startedNanos=$startedNanos, channel=$channel)"
}

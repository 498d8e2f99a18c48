/*
 * Tracks one outgoing connection attempt over a list of resolved addresses, with addrIdx marking
 * the address being tried and channel its socket once opened.
 */
package app.vpn

import java.net.InetAddress
import java.nio.channels.SocketChannel

/**
 * As a data class, equals and hashCode include the mutable addrIdx and channel, so changing them
 * changes equality.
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
     * Starts at the first address with no channel.
     */
    constructor(key: String, port: Int, addrs: List<InetAddress>, startedNanos: Long) : this(key, port, addrs, 0, startedNanos)

    val startedAt get() = startedNanos
    val addresses get() = addrs
    /**
     * Alias that reads and writes addrIdx directly.
     */
    var addressIndex: Int
        get() = addrIdx
        set(value) { addrIdx = value }

    override fun toString(): String =
            "Pend(key=$key, port=$port, addrs=$addrs, addrIdx=$addrIdx, startedNanos=$startedNanos, channel=$channel)"
}

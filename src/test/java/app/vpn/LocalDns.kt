/*
 * Answers DNS from a daemon thread on a loopback UDP socket. Each datagram bumps queries. While
 * alive is set, the reply is the query copied back with a fixed record and the four bytes of
 * answer appended.
 */
package app.vpn

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** A plain UDP DNS server on 127.0.0.1 that answers every A query with [answer] while [alive]. */
class LocalDns(@Volatile var answer: String) : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = socket.localPort
    @Volatile var alive = true
    val queries = java.util.concurrent.atomic.AtomicInteger()

    init {
        Thread {
            val buf = ByteArray(512)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                // A receive that throws, as when close shuts the socket, ends the loop and so the
                // thread.
                try { socket.receive(packet) } catch (e: Exception) { break }
                queries.incrementAndGet()
                // A dead server still counts the query but sends nothing back, so the asking side
                // sees a timeout.
                if (!alive) continue
                val query = buf.copyOf(packet.length)
                // answer is read again for every query, so a new value set from another thread
                // applies to the next reply.
                val ip = answer.split('.').map { it.toInt().toByte() }.toByteArray()
                val reply = query.copyOf() + byteArrayOf(0xc0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + ip
                reply[2] = 0x81.toByte(); reply[3] = 0x80.toByte(); reply[7] = 1
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }.apply { isDaemon = true; start() }
    }

    override fun close() = socket.close()
}

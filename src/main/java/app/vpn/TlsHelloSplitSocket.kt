/*
 * Presents a wrapped socket as a java.net.Socket whose writes pass through TlsRecordSplitter,
 * which is given the SNI as UTF-8 bytes. Reads and every option go straight to the wrapped socket.
 * The base Socket gets no implementation of its own, so only the members overridden here reach the
 * wrapped socket.
 */
package app.vpn

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketImpl

// Delegates everything to the wrapped socket but writes through a splitting output stream built from the SNI.
class TlsHelloSplitSocket(
    private val prefetcher: Socket,
    sni: String,
) : Socket(
    null as SocketImpl?
) {
    /**
     * Built once at construction by calling the wrapped socket's getOutputStream. A plain Socket
     * throws there until it is connected, so with one the wrapper can only be built after the
     * socket connects.
     */
    private val splitOutput = TlsRecordSplitter(prefetcher.getOutputStream(), sni.toByteArray(Charsets.UTF_8))

    override fun bind(address: SocketAddress?) = prefetcher.bind(address)

    /**
     * Closing the wrapped socket also closes the stream the splitter writes into.
     */
    override fun close() = prefetcher.close()

    override fun connect(address: SocketAddress?) = prefetcher.connect(address)

    override fun connect(address: SocketAddress?, timeout: Int) = prefetcher.connect(address, timeout)

    override fun getInetAddress(): InetAddress? = prefetcher.inetAddress

    /**
     * Incoming bytes are not altered; only the output side is split.
     */
    override fun getInputStream(): InputStream = prefetcher.inputStream

    override fun getKeepAlive(): Boolean = prefetcher.keepAlive

    override fun getLocalAddress(): InetAddress? = prefetcher.localAddress

    override fun getLocalPort(): Int = prefetcher.localPort

    override fun getLocalSocketAddress(): SocketAddress? = prefetcher.localSocketAddress

    /**
     * Returns the same splitter instance on every call, so all callers write through one splitter.
     */
    override fun getOutputStream(): OutputStream = splitOutput

    override fun getPort(): Int = prefetcher.port

    override fun getReceiveBufferSize(): Int = prefetcher.receiveBufferSize

    override fun getRemoteSocketAddress(): SocketAddress? = prefetcher.remoteSocketAddress

    override fun getReuseAddress(): Boolean = prefetcher.reuseAddress

    override fun getSendBufferSize(): Int = prefetcher.sendBufferSize

    override fun getSoLinger(): Int = prefetcher.soLinger

    override fun getSoTimeout(): Int = prefetcher.soTimeout

    override fun getTcpNoDelay(): Boolean = prefetcher.tcpNoDelay

    override fun getTrafficClass(): Int = prefetcher.trafficClass

    override fun isBound(): Boolean = prefetcher.isBound

    override fun isClosed(): Boolean = prefetcher.isClosed

    override fun isConnected(): Boolean = prefetcher.isConnected

    override fun isInputShutdown(): Boolean = prefetcher.isInputShutdown

    override fun isOutputShutdown(): Boolean = prefetcher.isOutputShutdown

    override fun setKeepAlive(on: Boolean) {
        prefetcher.keepAlive = on
    }

    override fun setReceiveBufferSize(size: Int) {
        prefetcher.receiveBufferSize = size
    }

    override fun setReuseAddress(on: Boolean) {
        prefetcher.reuseAddress = on
    }

    override fun setSendBufferSize(size: Int) {
        prefetcher.sendBufferSize = size
    }

    override fun setSoLinger(on: Boolean, timeout: Int) = prefetcher.setSoLinger(on, timeout)

    override fun setSoTimeout(timeout: Int) {
        prefetcher.soTimeout = timeout
    }

    override fun setTcpNoDelay(on: Boolean) {
        prefetcher.tcpNoDelay = on
    }

    override fun setTrafficClass(value: Int) {
        prefetcher.trafficClass = value
    }

    override fun shutdownInput() = prefetcher.shutdownInput()

    /**
     * Output shutdown goes to the wrapped socket directly, not through the splitter.
     */
    override fun shutdownOutput() = prefetcher.shutdownOutput()

    override fun toString(): String = "TlsHelloSplitSocket[" + prefetcher + "]"
}

/*
 * Wraps an SSL socket factory so that each socket it creates carries one fixed SNI server name,
 * whatever host or address the caller passes. Cipher suite queries go straight to the delegate.
 * Each createSocket overload has the delegate build the socket, then calls applySni before
 * returning it.
 */
package app.net

import android.util.Log
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class SniSocketFactory(
    private val delegate: SSLSocketFactory,
    private val host: String
) : SSLSocketFactory() {

    /**
     * Replaces the socket's server name list with only the configured host, so this must run
     * before the handshake. If it fails, a warning is logged and the socket is returned without
     * that name.
     */
    private fun applySni(socket: SSLSocket) {
        try {
            val params = socket.sslParameters
            params.serverNames = listOf(SNIHostName(host))
            socket.sslParameters = params
        } catch (e: Exception) {
            Log.w("NetHelper", "SNI set failed: ${e.message}")
        }
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port) as SSLSocket
        applySni(socket)
        return socket
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localHost, localPort) as SSLSocket
        applySni(socket)
        return socket
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(host, port) as SSLSocket
        applySni(socket)
        return socket
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort) as SSLSocket
        applySni(socket)
        return socket
    }

    /**
     * For a socket layered over an existing one, the delegate is given the configured host rather
     * than the caller's.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = delegate.createSocket(s, this.host, port, autoClose) as SSLSocket
        applySni(socket)
        return socket
    }
}

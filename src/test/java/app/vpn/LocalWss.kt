/*
 * Runs a TLS websocket server on a free loopback port that counts opened connections and sends
 * each binary frame straight back. Its SSLContext is built once from a fresh self-signed key pair,
 * made by the JDK's keytool into a temporary PKCS12 store. The same store serves as both key and
 * trust material, and the context becomes the JVM default, so clients created afterwards accept
 * the certificate. The constructor blocks until onStart fires or five seconds pass.
 */
package app.vpn

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** A TLS websocket relay on 127.0.0.1 that echoes binary frames; its certificate is trusted by default. */
class LocalWss : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val started = CountDownLatch(1)
    val opened = java.util.concurrent.atomic.AtomicInteger()

    init {
        setWebSocketFactory(DefaultSSLWebSocketServerFactory(tls))
        isReuseAddr = true
        start()
        // start runs the server on its own thread; waiting here keeps a client from connecting
        // before the socket is bound.
        started.await(5, TimeUnit.SECONDS)
    }

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) { opened.incrementAndGet() }
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onMessage(conn: WebSocket, message: String?) {}
    override fun onMessage(conn: WebSocket, message: ByteBuffer) = conn.send(message)
    override fun onError(conn: WebSocket?, ex: Exception) {}

    companion object {
        /**
         * Lazy, so keytool runs once per JVM; every LocalWss and other tests that read tls share
         * this context.
         */
        val tls: SSLContext by lazy {
            // The temp file is deleted right away so keytool writes a new store at that path;
            // deleteOnExit removes the store when the JVM ends.
            val file = File.createTempFile("relay", ".p12").apply { delete(); deleteOnExit() }
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "relay", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:packs.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "secret1", "-keypass", "secret1",
            ).inheritIO().start().waitFor()
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret1".toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret1".toCharArray()) }
            // Trusting the same store that holds the key is what lets a client accept the
            // self-signed certificate.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }.also { SSLContext.setDefault(it) }
        }
    }
}

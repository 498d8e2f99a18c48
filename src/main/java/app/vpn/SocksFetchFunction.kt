package app.vpn

import app.net.NetHelper
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.min

internal class SocksFetchFunction(
    private val url: String,
    private val port: Int,
    private val state: SourceRequestDiagnostic,
    private val timeouts: Deadline,
) : (CancelableRequest) -> HttpGetResult? {
    override fun invoke(scope: CancelableRequest): HttpGetResult? {
        // These are held outside the try so later steps can reapply timeouts to whichever socket
        // is active, TLS if present.
        var socket: Socket? = null
        var tlsSocket: SSLSocket? = null
        return try {
            val uri = URL(url)
            val host = uri.host?.trim().orEmpty()
            // An empty host returns null; the finally block still fires the callbacks.
            if (host.isEmpty()) {
                return null
            }

            val portNum = port
            // `port` is the local proxy port, not the target; values outside 1..65535 return null.
            if (portNum !in 1..65535) {
                return null
            }

            val targetPort = when {
                uri.port > 0 -> uri.port
                uri.protocol.equals("https", ignoreCase = true) -> 443
                else -> 80
            }

            val path = buildString {
                append(uri.path?.takeIf { it.isNotEmpty() } ?: "/")
                if (!uri.query.isNullOrEmpty()) {
                    append("?")
                    append(uri.query)
                }
            }

            val sock = Socket()
            socket = sock
            // The socket is registered on the scope before any blocking call is made.
            scope.addCallback(SocksHandshake(sock, 2))

            state.phase = "socks-connect"
            scope.throwIfCanceled()
            sock.connect(
                InetSocketAddress("127.0.0.1", port),
                min(3000, timeouts.toSocketTimeout()),
            )
            scope.throwIfCanceled()
            sock.soTimeout = timeouts.toSocketTimeout()
            state.phase = "socks-handshake"

            var out: OutputStream = sock.getOutputStream()
            var inp: InputStream = sock.getInputStream()

            // SOCKS5 greeting: version 5, one method, no authentication
            out.write(byteArrayOf(0x05, 0x01, 0x00))
            out.flush()

            val greet = ByteArray(2)
            // The proxy must answer exactly 05 00, version 5 with no authentication. Any other
            // reply or a short read returns null.
            if (SocksHttp.readFully(inp, greet) != 2 || greet[0].toInt() != 0x05 || greet[1].toInt() != 0x00) {
                return null
            }

            val hostBytes = host.toByteArray(Charsets.US_ASCII)
            // SOCKS5 stores the domain length in one byte, so the host must be 1..255 ASCII bytes.
            if (hostBytes.isEmpty() || hostBytes.size > 255) {
                return null
            }

            // CONNECT request addressed by domain name
            val request = ByteArray(7 + hostBytes.size)
            request[0] = 0x05
            request[1] = 0x01
            request[2] = 0x00
            request[3] = 0x03
            request[4] = hostBytes.size.toByte()
            System.arraycopy(hostBytes, 0, request, 5, hostBytes.size)
            request[5 + hostBytes.size] = ((targetPort shr 8) and 0xff).toByte()
            request[6 + hostBytes.size] = (targetPort and 0xff).toByte()
            out.write(request)
            out.flush()

            val header = ByteArray(4)
            scope.throwIfCanceled()
            sock.soTimeout = timeouts.toSocketTimeout()
            // The reply header holds version, reply code, reserved and address type.
            if (SocksHttp.readFully(inp, header) != 4) {
                return null
            }
            // A reply code of 0 means success; anything else returns null.
            if (header[1].toInt() and 0xff != 0) {
                return null
            }

            // Remaining bytes of the bound address plus port, by address type
            val bndLen = when (header[3].toInt() and 0xff) {
                0x01 -> 4 + 2
                0x03 -> {
                    val len = ByteArray(1)
                    scope.throwIfCanceled()
                    sock.soTimeout = timeouts.toSocketTimeout()
                    if (SocksHttp.readFully(inp, len) != 1) {
                        return null
                    }
                    (len[0].toInt() and 0xff) + 2
                }
                0x04 -> 16 + 2
                else -> return null
            }

            // Every branch that reaches this point yields at least 6 bytes, so the skip always
            // runs.
            if (bndLen > 0) {
                val skip = ByteArray(bndLen)
                scope.throwIfCanceled()
                sock.soTimeout = timeouts.toSocketTimeout()
                if (SocksHttp.readFully(inp, skip) != bndLen) {
                    return null
                }
            }

            if (uri.protocol.equals("https", ignoreCase = true)) {
                // NetHelper's extra factory is used when it is non-null; otherwise the platform
                // default SSL factory is used.
                val factory = NetHelper.getExtraSocketFactory() ?: SSLSocketFactory.getDefault() as SSLSocketFactory
                // With autoClose set to true, closing the TLS socket also closes the proxied
                // socket. The host is passed for SNI and verification.
                val wrapped = factory.createSocket(sock, host, targetPort, true) as SSLSocket
                tlsSocket = wrapped
                scope.addCallback(androidx.lifecycle.j0_2(10, wrapped))

                scope.throwIfCanceled()
                wrapped.soTimeout = timeouts.toSocketTimeout()
                // Setting the HTTPS endpoint identification algorithm makes the handshake check
                // the certificate against `host`. A plain SSLSocket skips that check.
                wrapped.sslParameters = wrapped.sslParameters.apply {
                    endpointIdentificationAlgorithm = "HTTPS"
                }
                state.phase = "tls"
                wrapped.startHandshake()

                // The streams are switched after the handshake so the request and response pass
                // through TLS.
                inp = wrapped.inputStream
                out = wrapped.outputStream
            }

            state.phase = "headers"
            // "Connection: close" asks the server to end the connection after this response.
            val requestText = "GET $path HTTP/1.1\r\n" +
                "Host: $host\r\n" +
                "Connection: close\r\n" +
                "User-Agent: Mozilla/5.0 (Android) 369SeCuRe\r\n" +
                "Accept: */*\r\n" +
                "\r\n"
            out.write(requestText.toByteArray(Charsets.US_ASCII))
            out.flush()

            (tlsSocket ?: socket)?.let {
                scope.throwIfCanceled()
                it.soTimeout = timeouts.toSocketTimeout()
            }

            // Read byte by byte until the blank line that ends the headers
            val headers = ByteArrayOutputStream(512)
            // `matched` counts progress through CR LF CR LF, and a stray CR restarts at 1.
            // Example: bytes \r \r \n \r \n step 1,1,2,3,4, which ends the loop.
            var matched = 0
            while (matched < 4) {
                val activeSocket = tlsSocket ?: socket
                if (activeSocket != null) {
                    scope.throwIfCanceled()
                    activeSocket.soTimeout = timeouts.toSocketTimeout()
                }
                // Reading one byte at a time means no body bytes are consumed before
                // readLimitedBody starts.
                val b = inp.read()
                if (b < 0) {
                    return null
                }
                headers.write(b)
                matched = when {
                    matched == 0 && b == '\r'.code -> 1
                    matched == 1 && b == '\n'.code -> 2
                    matched == 2 && b == '\r'.code -> 3
                    matched == 3 && b == '\n'.code -> 4
                    b == '\r'.code -> 1
                    else -> 0
                }
                // Headers larger than 65536 bytes return null.
                if (headers.size() > 65536) {
                    return null
                }
            }
            // ISO-8859-1 maps each byte to one char, so any header byte decodes without error.
            val headersText = headers.toString(Charsets.ISO_8859_1.name())
            val status = headersText.lineSequence().firstOrNull() ?: return null
            // The status code comes from group 1 of SocksHttp.statusLineRegex applied to the first
            // line.
            val code = SocksHttp.statusLineRegex.find(status)?.groupValues?.get(1)?.toIntOrNull() ?: return null
            // The code is recorded before the range check, so non-2xx codes are still reported in
            // `state`.
            state.code = code
            if (code !in 200..299) {
                return null
            }

            var lastModified: String? = null
            var contentLength = -1
            // The status line is skipped. A repeated header keeps its last value, and an
            // unparsable Content-Length becomes -1.
            headersText.lineSequence().drop(1).forEach { line ->
                val colon = line.indexOf(':')
                if (colon > 0) {
                    val keyName = line.substring(0, colon).trim()
                    val value = line.substring(colon + 1).trim()
                    when {
                        keyName.equals("Last-Modified", ignoreCase = true) -> lastModified = value
                        keyName.equals("Content-Length", ignoreCase = true) -> contentLength = value.toIntOrNull() ?: -1
                    }
                }
            }

            state.phase = "body"
            // The body is read with the declared length (-1 when absent) and capped at 2_000_000.
            // The lambda re-checks cancellation and resets the active socket's timeout.
            val body = inp.readLimitedBody(
                contentLength,
                2_000_000,
            ) {
                (tlsSocket ?: socket)?.let {
                    scope.throwIfCanceled()
                    it.soTimeout = timeouts.toSocketTimeout()
                }
            }
            // `chars` receives the byte count of the body, not a decoded character count.
            state.chars = body.size
            // The body is decoded as UTF-8 regardless of any charset header, and the raw bytes are
            // kept alongside.
            HttpGetResult(String(body, Charsets.UTF_8), lastModified, body)
        } finally {
            // This runs on every exit, including early returns and thrown exceptions.
            scope.fireCallbacks()
        }
    }
}

package app.vpn

import java.net.Socket
import java.net.URL
import javax.net.SocketFactory

/**
 * The layered check of the core's SOCKS inbound, run by [TvLayeredDiagnostic] with the steps of
 * [TcpSessionHandler]: SOCKET_CREATE, TCP to the inbound, the SOCKS GREETING and CONNECT to the
 * target, then TLS_CERT_HOST and HTTP. The first failing layer ends the run.
 */
object ConnectivityProbe {
    const val TARGET_URL = "https://www.google.com/generate_204"

    /** The target of the layered steps; DiagnosticReport.redirected may point it at another server. */
    fun target(): URL = URL(DiagnosticReport.redirected(TARGET_URL))

    fun port(url: URL): Int = if (url.port > 0) url.port else url.defaultPort

    @Suppress("UNCHECKED_CAST")
    fun probe(label: String, socketFactory: SocketFactory, endpoint: SocksEndpoint): List<String> =
        TvLayeredDiagnostic.runDiagnostic(label, socketFactory) { socket, register, step ->
            TcpSessionHandler(endpoint.port)(socket, register as (String) -> Unit, step as (String, Any) -> Unit)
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

package app.vpn

import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.jvm.internal.Ref

/**
 * The TLS_CERT_HOST step of the layered diagnostic ([kind] 3, the only one): TLS over [socket] to
 * the target host with the certificate checked against that host name. The TLS socket is handed to
 * [register] (so the closer closes it) and put in [streamRef] for the HTTP step. A plain http target
 * (a stand-in) has no TLS layer: the HTTP step then talks over [socket] itself.
 */
class CancelCheck(
    private val socket: Socket,
    private val streamRef: Ref.ObjectRef<Socket>,
    private val register: Function1<*, *>,
    private val kind: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        val url = ConnectivityProbe.target()
        if (url.protocol != "https") {
            streamRef.element = socket
            return
        }
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(socket, url.host, ConnectivityProbe.port(url), true) as SSLSocket
        (register as (Socket) -> Any?)(tls)
        tls.sslParameters = tls.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        tls.startHandshake()
        streamRef.element = tls
    }
}

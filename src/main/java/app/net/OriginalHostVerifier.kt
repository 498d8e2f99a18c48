/*
 * Ignores the hostname being checked and has the delegate verify the session against the fixed
 * original host instead.
 */
package app.net

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

class OriginalHostVerifier(
    private val delegate: HostnameVerifier,
    private val originalHost: String
) : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        return delegate.verify(originalHost, session)
    }
}

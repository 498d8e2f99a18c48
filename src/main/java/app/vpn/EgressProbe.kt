package app.vpn

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL

/** Checks that traffic leaves through the tunnel: the app's API host is reached through the local SOCKS port. */
object EgressProbe {
    fun probeReachability(socksPort: Int): ProbeSummary {
        val targets = listOf(URL(AuthHelper.buildApiUrl("/")))
        val ok = targets.count { url ->
            runCatching {
                Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))).use {
                    it.connect(InetSocketAddress.createUnresolved(url.host, if (url.port > 0) url.port else url.defaultPort), 3000)
                }
            }.isSuccess
        }
        return ProbeSummary(ok, targets.size)
    }
}

package dns

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.net.InetAddress
import java.util.concurrent.Executor

/** Looks a host up on one given network through the platform resolver (API 29+). */
object DnsLookup {
    fun resolve(
        resolver: DnsResolver,
        network: Network,
        host: String,
        executor: Executor,
        signal: CancellationSignal,
        callback: DnsResolver.Callback<List<InetAddress>>,
    ) {
        resolver.query(network, host, DnsResolver.FLAG_EMPTY, executor, signal, callback)
    }

    /** Looks up the host of the layered diagnostic's target on [network]. */
    fun query(
        resolver: DnsResolver,
        network: Network,
        executor: Executor,
        signal: CancellationSignal,
        callback: DnsResolver.Callback<List<InetAddress>>,
    ) = resolve(resolver, network, app.vpn.ConnectivityProbe.target().host, executor, signal, callback)
}

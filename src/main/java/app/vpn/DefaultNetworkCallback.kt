/*
 * Each capability change of a non-VPN network while the tunnel runs updates the service's network
 * handle, type and validation under stateLock. Only a new handle logs and asks for a full restart
 * under the current routeEpoch; onLost just logs.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Watches the default physical network of the running tunnel. A move to another network
 * restarts the route for it, proposing the new network for a live handoff.
 */
class DefaultNetworkCallback(
    private val service: AntiblockVpnService,
    private val manager: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // VPN transports are skipped so the tunnel's own network never counts as the physical one;
        // nothing is tracked while the tunnel is down.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || !AntiblockVpnService.tunnelRunning) return
        val key = AntiblockVpnService.networkIdOf(network)
        val type = AntiblockVpnService.transportName(caps)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The compare and writes share stateLock; type and validation refresh on every callback,
        // but only a handle change restarts.
        val changed = synchronized(service.stateLock) {
            val moved = key != service.networkHandle
            service.networkHandle = key
            service.networkType = type
            service.networkValidated = validated
            moved
        }
        if (!changed) return
        service.log("Physical network changed: key=$key type=$type validated=$validated")
        AntiblockVpnService.requestFullRestart(
            service, "network change $type", service.routeEpoch, NetworkIdentity(key, type, validated)
        )
    }

    override fun onLost(network: Network) {
        service.log("Physical network lost: " + AntiblockVpnService.networkIdOf(network))
    }
}

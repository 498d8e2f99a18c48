/*
 * Reacts to system connectivity callbacks by updating shared flags on VpnService and scheduling a
 * network probe 450 ms later. Availability acts only when the network was parked. Capability
 * changes on non-VPN networks record INTERNET and VALIDATED and probe only when one of them goes
 * from true to false. Every onLost always schedules a probe.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (!VpnService.networkParked) return
        // Снимаем park и сначала проверяем прежний маршрут.
        VpnService.networkParked = false
        VpnService.routeRecheckPending = true
        VpnService.log("APK-NET-GONE-V1: NetworkCallback onAvailable — снимаю park, сначала проба прежнего маршрута")
        VpnService.scheduleNetworkProbe(450L, "NetworkCallback onAvailable")
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // Собственный VPN-транспорт не учитываем.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return

        val internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val prevI = VpnService.lastHasInternet
        val prevV = VpnService.lastValidated
        // Previous values are read before being overwritten, so only the first callback after a
        // drop counts as a loss: prev true and now false probes, a second false callback does not.
        VpnService.lastHasInternet = internet
        VpnService.lastValidated = validated
        // Проба только при потере INTERNET или VALIDATED.
        val lostI = prevI && !internet
        val lostV = prevV && !validated
        // When both flags are lost at once, the reason text names only INTERNET.
        if (lostI || lostV) VpnService.scheduleNetworkProbe(450L, "NetworkCallback loss ${if (lostI) "INTERNET" else "!VALIDATED"}")
    }

    override fun onLost(network: Network) {
        VpnService.scheduleNetworkProbe(450L, "NetworkCallback onLost")
    }
}

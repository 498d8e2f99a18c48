package com.zalrotec.freeze.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Settings

/**
 * The physical (non-VPN) network as the service sees it: its transport ("wifi", "cell", "eth",
 * "other" or "none"), validation and internet capability, and whether a Wi-Fi network is up
 * beside a non-Wi-Fi one.
 */
object NetworkState {

    class Snapshot(
        @JvmField val transport: String,
        val validated: Boolean,
        val hasInternetCapability: Boolean,
        @JvmField val altWifiConnected: Boolean,
        val network: Network?,
        val unmetered: Boolean = false,
    )

    fun snapshot(ctx: Context): Snapshot {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val physical = ArrayList<Pair<Network, NetworkCapabilities>>()
        for (network in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) physical.add(network to caps)
        }
        // The active network leads when it is physical; otherwise the first physical network.
        val active = cm.activeNetwork
        val chosen = physical.firstOrNull { it.first == active } ?: physical.firstOrNull()
            ?: return Snapshot("none", false, false, false, null)
        val caps = chosen.second
        val transport = transportOf(caps)
        val altWifi = transport != "wifi" &&
            physical.any { it.first != chosen.first && it.second.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
        return Snapshot(
            transport,
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            altWifi,
            chosen.first,
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
    }

    /** Airplane mode is on: the user turned the radios off. */
    fun userKilledRadios(ctx: Context): Boolean =
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    private fun transportOf(caps: NetworkCapabilities): String = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "eth"
        else -> "other"
    }
}

/*
 * Holds one reading of network and radio state.
 */
package app.vpn

import android.net.Network

data class Snapshot(
    val network: Network?,
    val hasInternetCapability: Boolean,
    val validated: Boolean,
    val transport: String,
    val altWifiConnected: Boolean,
    val wifiRadioOn: Boolean,
    val mobileDataOn: Boolean,
    val airplane: Boolean,
    val tvPhysicalLinkConnected: Boolean,
) {

    val hasNetwork get() = network != null
    /**
     * Eligible only with no physical TV link and a transport other than eth, and then only in
     * airplane mode or with both the Wi-Fi radio and mobile data off. For example, Wi-Fi on
     * outside airplane mode is not eligible.
     */
    val isProbeEligible get() = !tvPhysicalLinkConnected && transport != "eth" && (airplane || (!wifiRadioOn && !mobileDataOn))
}

/*
 * Renders a HomePair as one tab-separated line: ssid, bssid, gateway, netId, then userBound as "1"
 * or "0".
 */
package com.zalrotec.freeze.remote

internal object FormatHomePairsLambda : (app.vpn.HomePair) -> CharSequence {
        override operator fun invoke(p: app.vpn.HomePair): CharSequence =
            "${p.ssid}\t${p.bssid}\t${p.gateway}\t${p.netId}\t${if (p.userBound) "1" else "0"}"
    }

/*
 * Snapshot of one network's transport and its internet and validated flags.
 */
package app.vpn

import android.net.Network

data class WarmNetworkState(val network: Network?, val transport: String, val internet: Boolean, val validated: Boolean)

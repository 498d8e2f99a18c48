/*
 * Gathers one route epoch's route and proxy settings as read-only properties.
 */
package app.vpn

import android.content.Context

class LiveRouteSnapshot(
    val context: Context?,
    val uri: String,
    val activeLabel: String?,
    val enabled: Boolean,
    val routes: List<Any>?,
    val backups: List<Any>?,
    val proxyMode: Int,
    val proxyHost: String,
    val proxyPort: Int,
    val proxyUser: String,
    val proxyPass: String,
    proxyScheme: String,
    val chainEnabled: Boolean,
    entryLabel: String,
    exitLabel: String,
    val statusLabel: String,
    val routeEpoch: Int,
) {
    /**
     * Only the proxy mode and chain flag are printed, so host, user and password never appear in
     * this string.
     */
    override fun toString(): String = "LiveRouteSnapshot(mode=$proxyMode, chain=$chainEnabled)"
}

/*
 * Immutable value whose equality and hashing cover all five network fields.
 */
package app.vpn

internal data class HomePair(val ssid: String, val bssid: String, val gateway: String, val netId: Int, val userBound: Boolean)

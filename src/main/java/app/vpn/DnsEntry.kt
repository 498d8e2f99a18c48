/*
 * Pairs a resolved address with its timestamp atMs in milliseconds.
 */
package app.vpn

import java.net.InetAddress

data class DnsEntry(val address: InetAddress, val atMs: Long)

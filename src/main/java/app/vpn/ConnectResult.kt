/*
 * Holds a success flag and a detail text, printed under the label TcpResult.
 */
package app.vpn

data class ConnectResult(val ok: Boolean, val detail: String) {
    override fun toString(): String = "TcpResult(ok=$ok, detail=$detail)"
}

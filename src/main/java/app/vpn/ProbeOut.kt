/*
 * A probe outcome; the secondary constructor takes the same fields in reverse order.
 */
package app.vpn

data class ProbeOut(val ok: Boolean, val detail: String) {
    constructor(detail: String, ok: Boolean) : this(ok, detail)
}

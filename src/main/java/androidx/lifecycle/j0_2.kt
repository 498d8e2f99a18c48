package androidx.lifecycle

import app.vpn.ConnectivityProbe
import java.io.Closeable
import java.net.Socket
import kotlin.jvm.internal.Ref

/**
 * A deferred action chosen by [kind]; kind 8 is the HTTP step of the layered diagnostic (a GET of
 * the target over the socket in [target], a Ref), kind 10 closes [target] when its whitelist request
 * ends.
 */
class j0_2(private val kind: Int, private val target: Any?) : () -> Unit {
    override fun invoke() {
        when (kind) {
            8 -> ConnectivityProbe.get((target as Ref.ObjectRef<*>).element as Socket, ConnectivityProbe.target())
            10 -> try { (target as Closeable).close() } catch (_: Exception) {}
        }
    }
}

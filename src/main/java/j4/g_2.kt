package j4

import androidx.appcompat.app.AlertDialog
import app.vpn.ConnectivityProbe
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A deferred UI step whose body [selector] picks, with its captured [target] and [value]. 9: shows
 * the download progress text [value] in the update dialog that [target] (a WeakReference) holds,
 * while that dialog is still up. 5: the TCP step of the layered diagnostic, [target] (a Socket)
 * connects to the diagnostic target's port at [value] (an InetAddress).
 */
class g_2(private val target: Any?, private val selector: Int, private val value: Any?) : () -> Unit {
    override fun invoke() {
        when (selector) {
            5 -> (target as Socket).connect(InetSocketAddress(value as InetAddress, ConnectivityProbe.port(ConnectivityProbe.target())), 3000)
            9 -> ((target as WeakReference<*>).get() as? AlertDialog)?.takeIf { it.isShowing }?.setMessage(value as CharSequence)
        }
    }
}

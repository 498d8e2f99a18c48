package j4

import androidx.appcompat.app.AlertDialog
import java.lang.ref.WeakReference

/**
 * A deferred UI step whose body [selector] picks, with its captured [target] and [value]. 9: shows
 * the download progress text [value] in the update dialog that [target] (a WeakReference) holds,
 * while that dialog is still up.
 */
class g_2(private val target: Any?, private val selector: Int, private val value: Any?) : () -> Unit {
    override fun invoke() {
        when (selector) {
            9 -> ((target as WeakReference<*>).get() as? AlertDialog)?.takeIf { it.isShowing }?.dialog?.setMessage(value as CharSequence)
        }
    }
}

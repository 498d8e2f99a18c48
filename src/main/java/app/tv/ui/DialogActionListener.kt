/*
 * Handles a dialog button click in one of two modes, chosen by the action code given at
 * construction. Action 0 copies text to the clipboard. Any other code treats text as a package
 * name and removes that app from the saved list.
 */
package app.tv.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import com.zalrotec.freeze.tv.TvMainActivity

class DialogActionListener(private val activity: TvMainActivity, private val text: String, private val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            // If getting the clipboard or showing the toast throws, the error is ignored and the
            // click does nothing more.
            0 -> try {
                val cb = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("crash", text))
                Toast.makeText(activity, "Скопировано (также отправлено на сервер)", Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {}
            else -> {
                // The filter drops every saved pair whose second element equals text, so duplicate
                // entries for that package all go. The list is then saved and the screen
                // refreshed, in that order.
                activity.saveApps(activity.savedApps().filter { it.second != text })
                activity.refreshAppList()
            }
        }
    }
}

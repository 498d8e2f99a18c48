// Stand-in for AppCompat's AlertDialog under the obfuscated name the files use (AppCompat is not
// served here); k.f is the dialog's list view.
package f

import android.widget.ListView
import androidx.appcompat.app.AlertDialog

class h_2(dialog: android.app.AlertDialog) : AlertDialog(dialog) {
    @JvmField val k = Controller()

    inner class Controller {
        val f: ListView? get() = listView
    }
}

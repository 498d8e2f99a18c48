// Stand-in for androidx.appcompat.app.AlertDialog (AppCompat is not served here): wraps the
// framework android.app.AlertDialog with the members the files call.
package androidx.appcompat.app

import android.content.DialogInterface
import android.widget.ListView

open class AlertDialog(val dialog: android.app.AlertDialog) : DialogInterface by dialog {
    val isShowing: Boolean get() = dialog.isShowing
    val listView: ListView? get() = dialog.listView
    fun show() = dialog.show()
    fun setMessage(message: CharSequence?) = dialog.setMessage(message)
    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) = dialog.setOnDismissListener(listener)
}

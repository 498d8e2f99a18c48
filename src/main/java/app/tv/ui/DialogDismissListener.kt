/*
 * Clears a dialog reference held by its owner once that dialog is dismissed. Modes 0, 1 and 2
 * treat the owner as TvMainActivity and check alertDialog, infoDialog or menuDialog; any other
 * mode treats it as VpnAppPicker.
 */
package app.tv.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zalrotec.freeze.tv.TvMainActivity

// Обработчик закрытия диалогов: при скрытии сбрасывает ссылку на соответствующий диалог,
// если она всё ещё указывает на него. mode выбирает, какую ссылку сбрасывать.
class DialogDismissListener(
    private val owner: Any,
    private val dialog: AlertDialog,
    private val mode: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        when (this.mode) {
            0 -> {
                val activity = this.owner as TvMainActivity
                // alertShowing is reset on every dismiss in this mode, even when a newer dialog
                // already fills alertDialog.
                activity.alertShowing = false
                // The identity check keeps a newer dialog stored in the same field from being
                // cleared when an older one is dismissed late.
                if (activity.alertDialog === dialog) {
                    activity.alertDialog = null
                }
            }
            1 -> {
                val activity2 = this.owner as TvMainActivity
                if (activity2.infoDialog === dialog) {
                    activity2.infoDialog = null
                }
            }
            2 -> {
                val activity3 = this.owner as TvMainActivity
                if (activity3.menuDialog === dialog) {
                    activity3.menuDialog = null
                }
            }
            else -> {
                val picker = this.owner as VpnAppPicker
                if (picker.currentDialog === dialog) {
                    picker.currentDialog = null
                    picker.showing = false
                    // showing and generation change only together with clearing currentDialog, so
                    // a stale dismiss leaves all three untouched.
                    picker.generation += 1L
                }
            }
        }
    }
}

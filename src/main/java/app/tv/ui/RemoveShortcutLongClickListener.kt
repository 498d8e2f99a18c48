/*
 * A long press on a quick-launch tile opens a confirmation dialog that names the app. Only the
 * positive button acts: it passes the package to DialogActionListener with mode 1. The negative
 * button has no listener and just closes the dialog.
 */
package app.tv.ui

import android.view.View
import com.zalrotec.freeze.tv.TvMainActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// Долгое нажатие на плитку быстрого запуска (удержание OK): диалог «Убрать ярлык?»;
// подтверждение передаётся в DialogButtonClickListener с пакетом приложения.
class RemoveShortcutLongClickListener(
    private val activity: TvMainActivity,
    private val pkg: String,
    private val label: String,
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        val str = pkg
        val str2 = label
        val tvMainActivity = activity
        val c = MaterialAlertDialogBuilder(tvMainActivity)
        c.setTitle("Убрать ярлык?")
        c.setMessage("Удалить «" + str2 + "» из быстрого запуска?\n(Удерживание OK на пульте)")
        c.setPositiveButton(
            "Убрать",
            DialogActionListener(
                tvMainActivity,
                str,
                1
            )
        )
        c.setNegativeButton("Отмена", null)
        c.show()
        // Returning true consumes the long press, so it is not also handled as a plain click.
        return true
    }
}

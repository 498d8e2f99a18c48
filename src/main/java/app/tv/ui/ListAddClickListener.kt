/*
 * Handles a click in a list dialog. Mode 0 adds the picked app to quick launch; any other mode
 * saves a set of package names through RouteManager and then calls the picker's onSaved.
 */
package app.tv.ui

import android.content.DialogInterface
import android.widget.Toast
import app.vpn.RouteManager
import com.zalrotec.freeze.tv.TvMainActivity

// (mode==0) добавляет выбранное приложение в быстрый запуск, если его там и в предустановках ещё нет;
// (иначе) сохраняет выбор приложений и вызывает колбэк выбора.
class ListAddClickListener(
    private val source: Any,
    private val mode: Int,
    private val target: Any,
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
        when (this.mode) {
            0 -> {
                val apps = this.source as List<*>
                val activity = this.target as TvMainActivity
                // i is the clicked row and indexes the list of (label, package) pairs, so that
                // list must be in the same order as the dialog's items.
                val pair = apps[i] as Pair<*, *>
                val name = pair.first as String
                val pkg = pair.second as String
                val quickLaunch = activity.quickLaunchApps().toMutableList()
                // Duplicates are found by package only, so the same package under a different
                // label is still refused.
                if (quickLaunch.any { it.second == pkg }) {
                    Toast.makeText(
                        activity,
                        "Уже в быстром запуске",
                        0
                    ).show()
                    return
                }
                // A package matched by contains on any preset's second value is refused, and
                // nothing is saved.
                if (TvMainActivity.presets.any { it.second.contains(pkg) }) {
                    Toast.makeText(
                        activity,
                        "Уже есть в предустановках",
                        0
                    ).show()
                    return
                }
                quickLaunch.add(Pair(name, pkg))
                // The whole list, with the new pair appended at the end, is saved before
                // refreshQuickLaunch is called.
                activity.saveQuickLaunchApps(quickLaunch)
                activity.refreshQuickLaunch()
                Toast.makeText(
                    activity,
                    "Добавлено: " + name,
                    0
                ).show()
            }
            else -> {
                val picker = this.source as VpnAppPicker
                val set = this.target as Set<String>

                // In this mode the clicked index is ignored; the set given at construction is
                // saved as is, then onSaved runs.
                RouteManager.saveSelection(picker.context, set)
                picker.onSaved.invoke()
            }
        }
    }
}

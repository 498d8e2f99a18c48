package app.tv.ui

import java.io.Serializable

/** Показ диалога выбора приложений по результату загрузки списка. */
class AppPickerTask(
    private val requestId: Long,
    private val owner: VpnAppPicker,
    private val payload: Serializable,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        val act = owner.activity
        // Не перезаписываем более свежую загрузку и пропускаем уже мёртвый Activity.
        if (requestId != owner.requestCounter || act.isFinishing || act.isDestroyed) return
        // Cleared only after the staleness check, so an outdated task never clears the flag owned
        // by a newer load.
        owner.busy = false
        // Generic types are erased, so this cast checks only that the payload is a Pair. Any other
        // payload becomes null and is shown as a read failure.
        val result = payload as? Pair<List<Pair<String, String>>, List<String>>
        if (result == null || result.first.isEmpty()) {
            val b = d2.c(act)
            // d = title, f = message
            val params = b.g as f.d_2
            params.d = "Приложения VPN"
            params.f = if (result == null) "Не удалось прочитать список. Попробуйте ещё раз."
                else "Нет установленных приложений для выбора."
            b.c("Закрыть", null)
            owner.showDialog(b.a())
            return
        }
        val apps = result.first
        // This one set is shared with the choice listener and the save listener, so ticks made in
        // the dialog reach the save action.
        val selected = result.second.toMutableSet()
        val items = apps.map { "${it.first}\n${it.second}" }.toTypedArray()
        // Index-aligned with apps and items. The second element of each pair is the package name.
        val checked = BooleanArray(apps.size) { selected.contains(apps[it].second) }
        val b = d2.c(act)
        // d = title, o = items, w = multi-choice listener, s = checked items, t = multi-choice mode
        val params = b.g as f.d_2
        params.d = "VPN только для отмеченных приложений"
        params.o = items
        params.w = AppChoiceListener(apps, selected)
        params.s = checked
        params.t = true
        b.b("Отмена", null)
        b.c("Сохранить", ListAddClickListener(owner, 1, selected))
        val dlg = b.a()
        owner.showDialog(dlg)
        // Give the list focus and scroll to the first checked app.
        dlg.k.f?.run {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
            val target = apps.indexOfFirst { it.second in selected }
            // Falls back to the top of the list when nothing is selected.
            setSelection(if (target >= 0) target else 0)
        }
    }
}

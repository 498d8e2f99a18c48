package app.util

import android.view.View
import android.widget.Toast
import app.tv.ui.ListAddClickListener
import app.tv.ui.TvActionTask
import app.vpn.LoginResult
import com.zalrotec.freeze.tv.TvMainActivity
import kotlin.jvm.internal.Ref

/**
 * Шаги главного экрана на UI-потоке после фоновой работы; mode выбирает шаг:
 * 8 — итог остановки туннеля и перерегистрации, 10 — список приложений для быстрого запуска,
 * 11 — итог сохранения e-mail и пароля.
 */
class MainTask(private val first: Any, private val mode: Int, private val second: Any) : () -> Unit {
    override fun invoke() {
        when (mode) {
            8 -> {
                val activity = first as TvMainActivity
                if ((second as Ref.BooleanRef).element) activity.showStatus("VPN остановлен") else TvActionTask(activity, 7)()
                TvActionTask(activity, 12)()
            }
            10 -> {
                // second is the activity; first holds (label, package) pairs in the order shown.
                val activity = second as TvMainActivity
                val apps = first as List<*>
                val builder = d2.c(activity)
                val params = builder.g as f.d_2
                params.d = "Добавить в быстрый запуск"
                params.o = apps.map { (it as Pair<*, *>).first.toString() }.toTypedArray()
                params.q = ListAddClickListener(apps, 0, activity)
                builder.b("Отмена", null)
                builder.d()
            }
            else -> {
                val activity = first as TvMainActivity
                val result = second as LoginResult
                if (result.ok) {
                    Toast.makeText(activity, "Email и пароль сохранены", Toast.LENGTH_LONG).show()
                    activity.activeDialog?.dismiss()
                    activity.activeDialog = null
                } else {
                    Toast.makeText(activity, result.error ?: "Не удалось сохранить", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}

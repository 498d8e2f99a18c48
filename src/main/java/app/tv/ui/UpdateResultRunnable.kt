/*
 * Shows the result of an update check on the UI thread, and does nothing once the activity is
 * gone, finishing or destroyed. Both modes refresh the hint and announce an available update. When
 * dialogs may be shown, mode 0 also reports a failed check or that there is no update.
 */
package app.tv.ui

import app.vpn.UpdateInfo
import com.zalrotec.freeze.tv.TvMainActivity
import java.lang.ref.WeakReference

/** Возвращает результат проверки на UI thread. */
class UpdateResultRunnable(
    val activityRef: WeakReference<TvMainActivity>,
    val result: UpdateInfo?,
    val mode: Int,
) : Runnable {
    override fun run() {
        val activity = activityRef.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        if (mode == 0) {
            activity.refreshUpdateHint()
            val info = result
            if (info != null && info.available) {
                TvMainActivity.showUpdateAvailable(activity, info.remoteDateFormatted)
            } else if (activity.canShowDialogs()) {
                // A null result counts as a failure, as does one with error set; available = false
                // with error = null gives the no-update message.
                val error = info == null || info.error != null
                val builder = d2.c(activity)
                val params = builder.g as f.d_2
                params.d = if (error) "Проверка не удалась" else "Обновлений нет"
                params.f = if (error) "Не удалось проверить обновление. Проверьте сеть и повторите." else "Установлена последняя доступная версия."
                // RetryClickListener receives error, so this button runs checkForUpdates again
                // only after a failure.
                builder.c(if (error) "Повторить" else "ОК", RetryClickListener(error, activity))
                if (error) builder.b("Закрыть", null)
                builder.d()
            }
        } else {
            activity.refreshUpdateHint()
            val info = result
            if (info != null && info.available) {
                TvMainActivity.showUpdateAvailable(activity, info.remoteDateFormatted)
            }
        }
    }
}

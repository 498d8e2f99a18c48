/*
 * Performs an update check and hands the result to the UI thread. It clears the shared running
 * flag, resets the progress text unless a download is active, and stores the remote date when an
 * update exists. Finally it posts UpdateResultRunnable if the activity is still referenced.
 */
package app.tv.ui

import android.content.Context
import app.vpn.UpdateChecker
import com.zalrotec.freeze.tv.TvMainActivity
import java.lang.ref.WeakReference

/** Фоновая проверка обновлений; результат передаётся на UI thread. */
class UpdateCheckTask(
    activity: TvMainActivity,
    val activityRef: WeakReference<TvMainActivity>,
    val appContext: Context?,
    val mode: Int,
) : () -> Unit {
    @Suppress("TooGenericExceptionCaught")
    override fun invoke() {
        // A null appContext or any failure inside loadMeta gives info = null.
        val info = runCatching { UpdateChecker.loadMeta(appContext!!) }.getOrNull()
        TvMainActivity.updateCheckRunning.set(false)
        // Не трогаем состояние активной скачки APK.
        if (!TvMainActivity.updateDownloading.get()) {
            TvMainActivity.updateProgressText = ""
        }
        // Сохраняем дату доступной версии.
        if (info != null && info.available) {
            TvMainActivity.availableUpdateDate = info.remoteDateFormatted
        }
        activityRef.get()?.runOnUiThread(
           UpdateResultRunnable(activityRef, info, mode)
        )
    }
}

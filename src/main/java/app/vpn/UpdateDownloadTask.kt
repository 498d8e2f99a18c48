package app.vpn

import android.content.Context
import com.zalrotec.freeze.tv.TvMainActivity
import f.h_2
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

/**
 * Downloads the update off the UI thread (was WorkerTask's last kind): stateA the app context,
 * stateB the screen, stateC its progress dialog, stateD the screen that started it.
 */
@Suppress("UNCHECKED_CAST")
class UpdateDownloadTask(val stateA: Any?, val stateB: Any?, val stateC: Any?, val stateD: Any?) : () -> Unit {
    override fun invoke() {
        val context = stateA as Context
        val reference = stateB as WeakReference<TvMainActivity>
        val progress = stateC as WeakReference<*>
        val owner = stateD as TvMainActivity
        val outcome = Ref.ObjectRef<InstallOutcome>()
        outcome.element = InstallOutcome.FAILED
        fun finish(status: String) {
            TvMainActivity.updateRunning.set(false)
            TvMainActivity.updateStatus = status
            reference.get()?.runOnUiThread(TaskRunnable(reference, progress as WeakReference<h_2>, owner, outcome))
        }
        var failure: String? = null
        try {
            outcome.element = UpdateChecker.downloadUpdate(context, UpdateProgress(reference, progress))
        } catch (e: Exception) {
            // Catching InterruptedException cleared the interrupt flag, so it is restored.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            failure = e.message ?: "не удалось скачать обновление"
        } finally { if (failure == null) finish(outcomeText(outcome.element)) }
        // finish runs exactly once per path: in finally on success, here with the error text on
        // failure.
        failure?.let { finish("Не удалось скачать обновление: $it") }
    }

    private fun outcomeText(outcome: InstallOutcome) = when (outcome) {
        InstallOutcome.READY_TO_INSTALL -> "Скачано и проверено"
        InstallOutcome.ALREADY_RUNNING -> "Загрузка уже выполняется"
        InstallOutcome.ALREADY_LATEST -> "Уже последняя версия"
        else -> "Не удалось скачать обновление"
    }
}

package app.tv.ui

import android.content.DialogInterface
import com.zalrotec.freeze.tv.TvMainActivity

// Обработчик отмены диалога: сбрасывает ссылку на диалог, если активити не пересоздаётся
// из-за смены конфигурации.
class CancelDialogListener(
    private val activity: TvMainActivity,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface?) {
        // During a configuration change the dialog reference is kept. It is cleared only when the
        // user really cancels.
        if (!activity.isChangingConfigurations) {
            TvMainActivity.activeDialog = null
        }
    }
}

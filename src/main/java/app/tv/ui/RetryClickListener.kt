package app.tv.ui

import android.content.DialogInterface
import com.zalrotec.freeze.tv.TvMainActivity

/** Повторяет проверку обновлений, если прошлая проверка не удалась. */
class RetryClickListener(
    val shouldRestart: Boolean,
    val activity: TvMainActivity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // With shouldRestart false the click does nothing here.
        if (shouldRestart) activity.checkForUpdates()
    }
}

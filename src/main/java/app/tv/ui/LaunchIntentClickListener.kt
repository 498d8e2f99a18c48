package app.tv.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.zalrotec.freeze.tv.TvMainActivity

// Клик по плитке: запускает Intent через Context.startActivity (в новой задаче);
// при исключении показывает Toast «Не удалось открыть <метку>».
class LaunchIntentClickListener(
    button: Button,
    private val activity: TvMainActivity,
    private val intent: Intent,
    private val label: String,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. Any exception, for example no app to handle
        // the intent, becomes the toast below.
        val result = runCatching { activity.startActivity(intent.addFlags(268435456)) }
        if (result.exceptionOrNull() != null) {
            Toast.makeText(
                activity,
                "Не удалось открыть " + label,
                0
            ).show()
        }
    }
}

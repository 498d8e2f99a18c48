package app.tv.ui

import android.widget.Toast

import com.zalrotec.freeze.tv.TvMainActivity

/**
 * Shows a status text as a toast while the activity is in the foreground,
 * or forwards a log line to the UI.
 */
class StatusToastHandler(
    private val activity: TvMainActivity,
    private val callbackType: Int
) : (String) -> Unit {

    override fun invoke(message: String) {
        // Types 0 and 1 behave alike: outside the foreground the message is dropped, not queued.
        when (callbackType) {
            0 -> {
                if (activity.isForeground()) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
            1 -> {
                if (activity.isForeground()) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                // Every other type is posted to the UI as text.
                activity.post(TvUiActions(activity, message, 7))
            }
        }
    }
}

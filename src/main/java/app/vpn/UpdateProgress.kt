package app.vpn

import app.tv.ui.GuardedRunnable
import com.zalrotec.freeze.tv.TvMainActivity
import j4.g_2
import java.lang.ref.WeakReference

/** Update download progress (was DispatchLambda's last kind): first the screen, second its progress dialog. */
class UpdateProgress(val first: Any?, val second: Any?) : (String) -> Unit {
    override fun invoke(p1: String) {
        // Publishes progress text and updates the screen on the UI thread.
        val progress = p1
        // progressText is set even when the activity is gone or finishing; only the screen
        // update is skipped.
        TvMainActivity.progressText = progress
        val activity = (first as WeakReference<*>).get() as TvMainActivity?
        if (activity != null) {
            val update = g_2(second as WeakReference<*>, 9, progress)
            if (!activity.isFinishing && !activity.isDestroyed) {
                activity.runOnUiThread(GuardedRunnable(activity, update, 1))
            }
        }
    }
}

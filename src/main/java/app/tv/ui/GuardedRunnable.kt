/*
 * Runs the task only while the activity is alive (mode 0: not finishing or destroyed) or, for any
 * other mode, in the foreground; any exception it throws is discarded.
 */
package app.tv.ui

import com.zalrotec.freeze.tv.TvMainActivity

class GuardedRunnable(
    private val activity: TvMainActivity,
    private val task: () -> Unit,
    private val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                if (activity.isFinishing || activity.isDestroyed) return
                runCatching { task() }
            }
            else -> {
                if (!activity.isForeground()) return
                runCatching { task() }
            }
        }
    }
}

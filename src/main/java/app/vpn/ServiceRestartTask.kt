/*
 * Runnable that starts a non-user-visible prewarm with the stored mode and force flag. Any
 * Exception, including one from a null context, is dropped.
 */
package app.vpn

import android.content.Context

internal class ServiceRestartTask(
    private val context: Context?,
    private val mode: Int,
    private val force: Boolean
) : Runnable {
    override fun run() {
        try {
            PrewarmController.startPrewarm(context!!, mode, force, userVisible = false)
        } catch (_: Exception) {}
    }
}

/*
 * Starts the VPN for a still-current request. If `useVpn` is false it shows an error. Otherwise it
 * calls `VpnService.prepare` and starts at once when no permission intent is returned, or else
 * records the request id and launches the permission intent. Any exception aborts and ends the
 * attempt and shows its message.
 */
package app.tv.ui

import android.content.Intent
import android.net.VpnService
import com.zalrotec.freeze.tv.TvMainActivity

internal class VpnStartTask(
        private val activity: TvMainActivity,
        private val requestId: Long,
        private val useVpn: Boolean
) : () -> Unit {
    override fun invoke() {
        if (!activity.isRequestCurrent(requestId)) return
        if (!useVpn) {
            activity.updateStatus("${activity.currentStatus()} • ошибка")
            activity.showMessage("Ошибка подключения — попробуйте ещё раз")
            return
        }
        var prepareIntent: Intent? = null
        try {
            // `prepare` returns null when this app already holds VPN permission.
            prepareIntent = VpnService.prepare(activity)
            val startId = requestId
            activity.onVpnPrepared()
            if (prepareIntent == null) {
                activity.startVpn(startId)
            } else {
                // VPN permission still has to be granted by the user.
                activity.pendingVpnRequestId = startId
                activity.vpnPermissionLauncher.launch(prepareIntent)
            }
        } catch (e: Exception) {
            // The connection is aborted before the attempt is ended, and then the user is told the
            // error.
            activity.abortConnection(requestId)
            activity.endConnectAttempt(requestId)
            activity.showMessage("Не удалось запустить VPN: ${e.message}")
        }
    }
}

/*
 * Presents a finished server lookup unless a newer one has started: an empty list only sets a
 * status, and otherwise a chooser opens with Auto ahead of the servers.
 */
package app.tv.ui

import app.vpn.AuthHelper
import com.zalrotec.freeze.tv.TvMainActivity

/** Shows the server list ("⚡ Авто" first) if this lookup is still the latest one. */
class ConnectionFallbackTask(
    private val requestId: Long,
    private val activity: TvMainActivity,
    private val servers: List<Triple<String, String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        if (requestId != activity.serversRequestId) return
        if (servers.isEmpty()) {
            activity.showStatus("Не удалось получить список серверов")
            return
        }
        val builder = d2.c(activity)
        val params = builder.g as f.d_2
        params.d = "Сервер"
        // Auto takes index 0, so server i appears at index i+1, and two servers give three
        // entries.
        params.o = (listOf("⚡ Авто") + servers.map { AuthHelper.flagEmoji(it.second) }).toTypedArray()
        params.q = ServerSelectListener(activity, servers, AuthHelper.selectedServer, false)
        builder.b("Отмена", null)
        builder.d()
    }
}

package app.tv.ui

import com.zalrotec.freeze.tv.TvMainActivity
import kotlin.concurrent.thread

/** After the core start: on success the tunnel is checked (ConnectionCheckTask kind 5), otherwise the attempt ends. */
class StartResultAction(private val activity: TvMainActivity, private val stamp: Long, private val ok: Boolean) : () -> Unit {
    override fun invoke() {
        if (!activity.isCurrent(stamp)) return
        if (ok) {
            activity.showStatus("Проверяю подключение…")
            thread(name = "tv-vpn-check") { ConnectionCheckTask(activity, stamp, 5)() }
        } else {
            activity.showStatus("❌ Не удалось запустить VPN")
            activity.finishAttempt(stamp)
        }
    }
}

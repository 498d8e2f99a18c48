package app.tv.ui

import app.vpn.AuthHelper
import com.zalrotec.freeze.tv.TvMainActivity

/** The chosen server is reported unavailable: says so and points to Auto, if this attempt is still current. */
class ServerUnavailableAction(private val stamp: Long, private val activity: TvMainActivity, private val serverId: String) : () -> Unit {
    override fun invoke() {
        if (!activity.isCurrent(stamp)) return
        activity.showServerStatus("${AuthHelper.flagEmoji(serverId)} • недоступен")
        activity.showStatus("Сервер сейчас недоступен — выберите другой или ⚡ Авто в меню")
        activity.refreshUi()
    }
}

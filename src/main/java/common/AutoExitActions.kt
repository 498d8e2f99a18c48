/*
 * Shows the Auto pick on the TV screen. The server's name is looked up by id in AuthHelper's
 * server list, or the bare id is used when it is absent, and it goes with its flag into both
 * status lines.
 */
package common

import app.vpn.AuthHelper
import com.zalrotec.freeze.remote.AutoExitSelection
import com.zalrotec.freeze.tv.TvMainActivity

/** Mode 7: shows the exit Auto picked. */
class AutoExitActions(private val activity: TvMainActivity, private val mode: Int, private val pick: AutoExitSelection) : () -> Unit {
    override fun invoke() {
        val name = AuthHelper.getServerList().firstOrNull { it.first == pick.serverId }?.second ?: pick.serverId
        activity.showServerStatus("⚡ Авто • ${AuthHelper.flagEmoji(name)}")
        activity.showStatus("Авто: выбран ${AuthHelper.flagEmoji(name)} (${pick.httpsMs} мс)")
    }
}

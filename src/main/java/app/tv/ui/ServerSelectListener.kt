/*
 * Handles a pick in the server list dialog. Position 0 means automatic choice, and position n maps
 * to servers[n - 1]. Every pick first clears the stored direct-media flag, then stops the
 * connection, stores the mode and server, and calls connect. The one exception is picking the
 * current server while no speed probe, transition or pending restart is under way and the VPN is
 * running: that pick only shows a status.
 */
package app.tv.ui

import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import app.vpn.AuthHelper
import app.vpn.VpnState
import com.zalrotec.freeze.tv.TvMainActivity

/** Обработчик выбора сервера из спискового диалога. */
class ServerSelectListener(
    val activity: TvMainActivity,
    val servers: List<Triple<String, String, Any>>,
    val currentId: String,
    val isSpeedProbed: Boolean,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The counter goes up on every click, including a click that ends early on the current
        // server.
        activity.switchCounter += 1L
        // Любой выбор сервера сбрасывает флаг прямого медиа-режима.
        activity.getSharedPreferences("tv_prefs", MODE_PRIVATE)
            .edit()
            .putBoolean("media_direct_selected_v1", false)
            .apply()
        if (which == 0) {
            // «Авто» — сервер подбирается автоматически.
            activity.stopConnection()
            AuthHelper.setServerAuto(activity, true)
            activity.showServerStatus("⚡ Авто • подбираю…")
            activity.connect(null)
            return
        }
        // Example: which = 2 reads servers[1], and only its id and flag are used.
        val (sid, flag) = servers[which - 1]
        if (sid == currentId && !isSpeedProbed && !VpnState.isTransitioning() &&
            TvMainActivity.isVpnRunning() && !activity.restartPending.get()
        ) {
            activity.showStatus("Уже на ${AuthHelper.flagEmoji(flag)}")
            return
        }
        activity.stopConnection()
        AuthHelper.setServerAuto(activity, false)
        AuthHelper.switchServer(activity, sid)
        activity.showServerStatus("${AuthHelper.flagEmoji(flag)} • переключение…")
        activity.showStatus("Переключаюсь на ${AuthHelper.flagEmoji(flag)}…")
        activity.connect(sid)
    }
}

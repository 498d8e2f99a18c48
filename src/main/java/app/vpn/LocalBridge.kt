package app.vpn

import android.content.Context

/** The local Telegram bridge can run once the web-proxy config names a usable relay host. */
object LocalBridge {
    fun isReady(context: Context): Boolean = WebProxyManager.getCandidateHosts(context).isNotEmpty()
}

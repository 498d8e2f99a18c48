/*
 * Handles one answer to a TV pairing request and acts on it only if the pairing session still
 * matches requestId and token and the TV is not yet paired. An "expired" status clears the waiting
 * flag and passes the refresh to TvActionTask action 19 on the UI thread. Any other status needs a
 * usable config link and a non-blank auth token. With both present, it stops polling, stores the
 * auth, login, VLESS URI and subscription, refreshes the UI and starts connecting. With either
 * missing, it only shows a status asking to pair again.
 */
package app.tv.ui

import com.zalrotec.freeze.tv.TvMainActivity
import org.json.JSONObject
import app.vpn.AuthHelper
import app.vpn.ProxyLinkFilter
import app.vpn.TvPairingLambda
import kotlin.jvm.internal.Lambda

/**
 * status and response are the server's answer; requestId and token tie this answer to the pairing
 * request that produced it.
 */
internal class ActivationCallback(
    val activity: TvMainActivity,
    val status: String,
    val response: JSONObject,
    val requestId: Long,
    val token: String,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Ignore stale answers and answers arriving after the TV is already paired
        if (TvPairingLambda.pairingSessionActive(
                requestId,
                activity,
                token
            ) && !activity.isPaired()
        ) {
            // Cleared before branching, so the expired, rejected and accepted paths all end with
            // the activity no longer waiting.
            activity.awaitingPairing = false
            if (status == "expired") {
                activity.showStatus("Код истёк — обновляю…")
                activity.runOnUi(TvActionTask(activity, 19))
            } else {
                val config: String = response.optString("config")
                val authToken: String = response.optString("auth_token", "")
                // Both values are required together; a valid link with a blank token, or a token
                // with an unusable link, is rejected the same way.
                if (!ProxyLinkFilter.isUsableLink(config) || authToken.isBlank()) {
                    activity.showStatus("Сервер не выдал сессию или конфигурацию VPN — повторите привязку")
                } else {
                    // Polling stops before anything is saved, so the accepted session is the last
                    // one this poller delivers.
                    activity.pairingPoller.stop()
                    val tv: TvMainActivity = activity
                    val login: String = response.optString("login", "")
                    TvMainActivity.saveAuth(tv, login, authToken, response)
                    AuthHelper.onLoginSuccess(
                        activity,
                        authToken,
                        response.optString("login", ""),
                        response
                    )
                    activity.vlessUri = config
                    // The URI is kept in the field and persisted under "vless_uri"; unbinding in
                    // TvDialogClickListener removes this same key.
                    activity.getSharedPreferences("antiblock", 0).edit()
                        .putString("vless_uri", config).apply()
                    // A missing sub_until is passed as 0.
                    TvMainActivity.saveSubscription(
                        response.optLong("sub_until", 0),
                        activity,
                        response.optString("login", "")
                    )
                    activity.refreshUi()
                    activity.showStatus("Код принят — подключаюсь…")
                    activity.connect(null)
                }
            }
        }
    }
}

package app.vpn

import android.widget.Button
import app.tv.ui.TvActionTask
import com.zalrotec.freeze.tv.TvMainActivity
import java.util.Locale
import org.json.JSONObject

/**
 * Обработка результата авторегистрации на TV (была веткой VpnWorker): first — экран, second — кнопка,
 * third — её прежний текст, fourth — LoginResult, fifth — VLESS-ссылка.
 */
class AutoRegResult(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
) : () -> Unit {
    override fun invoke() {
        val activity = first as TvMainActivity
        // Cleared first, so a new registration can start whatever the outcome.
        activity.registering = false
        val button = second as Button?
        if (button != null) {
            button.isEnabled = true
        }
        if (button != null) {
            button.text = (third as CharSequence?)
                ?: "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f"
        }
        val registerResult = fourth as LoginResult
        if (registerResult.ok) {
            try {
                // A failed save is ignored, so the plan and UI still update.
                TvMainActivity.saveAccount(activity, AuthHelper.login, AuthHelper.token, JSONObject())
            } catch (e: Throwable) {
            }
            TvMainActivity.applyPlan(AuthHelper.expiryDateTs, activity, AuthHelper.login)
            // The URI is kept and persisted only when it passes validation.
            if (ProxyLinkFilter.isUsableLink(fifth as String?)) {
                val uri = fifth as String
                activity.vlessUri = uri
                activity.getSharedPreferences("antiblock", 0).edit().putString("vless_uri", uri).apply()
            }
            activity.refreshUi()
            // An expired trial opens the subscription page instead of connecting.
            if (AuthHelper.needsPayment(AuthHelper)) {
                activity.showStatus("\u041f\u0440\u043e\u0431\u043d\u044b\u0439 \u043f\u0435\u0440\u0438\u043e\u0434 \u0438\u0441\u0442\u0451\u043a")
                activity.openSubscription(AuthHelper.payUrl, false)
            } else {
                activity.showStatus("\u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0441\u043e\u0437\u0434\u0430\u043d \u2014 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c\u2026")
                activity.connect(null)
            }
        } else {
            activity.showStatus(
                registerResult.error
                    ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442"
            )
            val error = registerResult.error
            if (error != null) {
                // Matches the listed substrings against the lowercased error. A match
                // opens payment and skips retry.
                val lower = error.lowercase(Locale.ROOT)
                // ошибка про подписку/пробный период — сразу на оформление
                if (lower.contains("\u043f\u043e\u0434\u043f\u0438\u0441\u043a") ||
                    lower.contains("\u043f\u0440\u043e\u0431\u043d") ||
                    lower.contains("\u043e\u0444\u043e\u0440\u043c") ||
                    lower.contains("account") || lower.contains("expired") ||
                    lower.contains("\u0438\u0441\u0442\u0435\u043a")
                ) {
                    activity.openSubscription(registerResult.payUrl, false)
                    return Unit
                }
            }
            // A non-fatal error offers retry. A fatal one goes to the payment page.
            if (!registerResult.expired) {
                activity.showRetry(TvActionTask(activity, 19))
            } else {
                activity.openSubscription(registerResult.payUrl, false)
            }
        }
    }
}

/*
 * Starts a payment for one plan when the pay action fires. The pay button is disabled and a
 * progress message is shown. A background thread then posts the saved token and plan id to the
 * server and reduces the reply to a PaymentResult, which holds either a confirmation link or a
 * message to show. That result goes back to the UI thread through PaymentStatusUpdater, so views
 * are only touched on the UI thread.
 */
package app.vpn

import android.widget.Button
import android.widget.TextView
import com.zalrotec.freeze.remote.PaymentWebActivity
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PaymentLinkRequest(private val linkRef: Ref.ObjectRef<Button?>, private val statusHost: TextView, private val webActivity: PaymentWebActivity, private val plan: PaymentPlan) : () -> Unit {
    override fun invoke() {
        (linkRef.element as Button).isEnabled = false
        statusHost.text = ""
        webActivity.status.text = "Создаю платёж…"
        thread(name = "inapp-pay") {
            // An empty token ends the request with a message and no network call.
            val result = if (AuthHelper.token.length == 0) {
                PaymentResult(null, "Сначала войдите в аккаунт")
            } else {
                val body = JSONObject().apply {
                    put("token", AuthHelper.token)
                    put("plan", plan.planId)
                }
                // When webActivity.paused is true the crypto endpoint is used; otherwise it is the
                // plain one.
                val cryptoCheckout = webActivity.paused
                val response = AuthHelper.postJson(if (cryptoCheckout) "/api/pay/crypto" else "/api/pay", 5000, body.toString())
                // A null reply from postJson is shown as having no connection to the server.
                if (response == null) {
                    PaymentResult(null, "Нет подключения к серверу")
                } else {
                    try {
                        val payload = JSONObject(response)
                        // A missing "ok" field counts as false, and the server's "error" text is
                        // shown if present.
                        if (!payload.optBoolean("ok", false)) {
                            PaymentResult(null, payload.optString("error", "Не удалось создать платёж"))
                        } else {
                            // The link is trimmed first, so a URL made only of whitespace counts
                            // as missing.
                            val link = payload.optString("confirmation_url", "").trim()
                            if (link.isEmpty()) {
                                PaymentResult(null, "Платёжная ссылка не получена")
                            } else {
                                PaymentResult(link, null)
                            }
                        }
                    } catch (e: Exception) {
                        PaymentResult(null, "Ошибка ответа сервера")
                    }
                }
            }
            webActivity.runOnUiThread(PaymentStatusUpdater(linkRef, result, webActivity, plan, statusHost))
        }
    }
}

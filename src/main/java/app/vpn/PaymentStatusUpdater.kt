/*
 * When the payment request has finished, re-enables the pay button and then updates the screen. If
 * the result carries a URL, it shows the plan's label and amount and opens that URL. Otherwise it
 * resets the status line and shows the result's error, or a fixed message when the error is null.
 */
package app.vpn

import android.widget.Button
import android.widget.TextView
import com.zalrotec.freeze.remote.PaymentWebActivity
import kotlin.jvm.internal.Ref

/** Показывает результат создания платежа (ссылка или ошибка). */
class PaymentStatusUpdater(
    private val payButton: Ref.ObjectRef<Button?>,
    private val result: PaymentResult,
    private val activity: PaymentWebActivity,
    private val plan: PaymentPlan,
    private val errorView: TextView,
) : Runnable {
    override fun run() {
        // checkNotNull throws IllegalStateException if the button reference has been cleared.
        checkNotNull(payButton.element).isEnabled = true
        val url = result.url
        if (url != null) {
            activity.status.text = "${plan.label} — ${plan.amount} ₽ · оплата"
            activity.openUrl(url)
        } else {
            activity.status.text = "Выберите тариф — оплата внутри приложения"
            errorView.text = result.error ?: "Не удалось создать платёж"
        }
    }
}

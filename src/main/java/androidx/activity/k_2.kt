package androidx.activity

import android.widget.Toast
import app.vpn.AuthHelper
import com.zalrotec.freeze.remote.PaymentWebActivity

/**
 * A UI step whose body [selector] picks, with its captured [target]. 14: after the account refresh
 * that follows a payment, tells the PaymentWebActivity [target] what the server says: still unpaid
 * (another return to the account page checks again), or paid, which closes the screen.
 */
class k_2(private val selector: Int, private val target: Any) : Runnable {
    override fun run() {
        when (selector) {
            14 -> {
                val activity = target as PaymentWebActivity
                if (activity.isFinishing || activity.isDestroyed) return
                if (AuthHelper.needsPayment) {
                    activity.status.text = "Оплата пока не поступила — подписка не активна"
                    activity.finishRequested = false
                } else {
                    Toast.makeText(activity, "Оплата получена — подписка активна", Toast.LENGTH_LONG).show()
                    activity.finish()
                }
            }
        }
    }
}

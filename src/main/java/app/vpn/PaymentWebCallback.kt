/*
 * Runs a payment screen action chosen by mode: 0 refreshes the account and then posts work to the
 * UI thread, 1 reloads, and any other value opens the account API URL.
 */
package app.vpn

import com.zalrotec.freeze.remote.PaymentWebActivity

class PaymentWebCallback(
    private val activity: PaymentWebActivity,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                try {
                    // Any failure here is swallowed so the UI-thread step below still runs.
                    AuthHelper.refreshAccount(activity.applicationContext)
                } catch (ignored: Throwable) {
                }
                activity.runOnUiThread(androidx.activity.k_2(14, activity))
            }
            1 -> activity.reload()
            else -> {
                val u = AuthHelper.buildApiUrl("/account")
                activity.openUrl(u)
            }
        }
    }
}

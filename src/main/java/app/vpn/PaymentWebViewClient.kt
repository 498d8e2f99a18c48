/*
 * Watches page loads in the payment WebView to spot a return from an outside payment page. Loading
 * any page whose host is neither of the two shop domains nor one of their subdomains marks the
 * payment pending. The first later shop page whose path starts with /account sets finishRequested,
 * shows a status and starts a refresh on a background thread.
 */
package app.vpn

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalrotec.freeze.remote.PaymentWebActivity
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

class PaymentWebViewClient(
    private val activity: PaymentWebActivity,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        val u = url ?: return
        // An unparsable URL yields an empty host, which counts as off-shop and marks the payment
        // pending.
        val host =
            try {
                URL(u).host?.lowercase(Locale.ROOT).orEmpty()
            } catch (_: Throwable) {
                ""
            }
        val onShop =
            host == "shop.example" ||
                host == "shop-ru.example" ||
                host.endsWith(".shop.example") ||
                host.endsWith(".shop-ru.example")
        if (!onShop) {
            activity.paymentPending = true
            return
        }
        val path =
            try {
                URL(u).path?.lowercase(Locale.ROOT).orEmpty()
            } catch (_: Throwable) {
                ""
            }
        // finishRequested makes this fire once per activity; matching is case-insensitive, so
        // /Account/orders also matches.
        if (activity.paymentPending && !activity.finishRequested && path.startsWith("/account")) {
            activity.finishRequested = true
            activity.status.text = "Проверяю оплату…"
            thread(name = "inapp-pay-refresh", block = PaymentWebCallback(activity, 0))
        }
    }
}

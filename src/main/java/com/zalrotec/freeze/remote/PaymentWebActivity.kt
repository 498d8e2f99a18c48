package com.zalrotec.freeze.remote

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.vpn.AuthHelper
import app.vpn.FocusScaleListener
import app.vpn.PaymentLinkRequest
import app.vpn.PaymentWebViewClient
import kotlin.jvm.internal.Ref

/**
 * In-app payment: one button per tariff creates a payment on the server and opens its confirmation
 * page in the WebView. Coming back from the payment pages to the shop's account page refreshes the
 * account (PaymentWebViewClient, PaymentWebCallback). Extra "mode": "crypto" pays through the
 * crypto checkout, anything else ("pay") by card.
 */
class PaymentWebActivity : Activity() {
    lateinit var status: TextView
    private lateinit var webView: WebView
    /** The crypto checkout is used (POST /api/pay/crypto). */
    @Volatile var paused = false
    /** The user left the shop for the payment pages. */
    @Volatile var paymentPending = false
    /** The account refresh after the return has been started. */
    @Volatile var finishRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paused = intent.getStringExtra("mode") == "crypto"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this).apply { text = "Выберите тариф — оплата внутри приложения"; textSize = 20f }
        val error = TextView(this)
        val plans = LinearLayout(this)
        for (plan in AuthHelper.tariffPlans) {
            val button = Button(this).apply { text = "${plan.label} — ${plan.amount} ₽"; onFocusChangeListener = FocusScaleListener() }
            val ref = Ref.ObjectRef<Button?>().apply { element = button }
            val request = PaymentLinkRequest(ref, error, this, plan)
            button.setOnClickListener { request() }
            plans.addView(button)
        }
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PaymentWebViewClient(this@PaymentWebActivity)
        }
        root.addView(status)
        root.addView(plans)
        root.addView(error)
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        plans.getChildAt(0)?.requestFocus()
    }

    fun openUrl(url: String) = webView.loadUrl(url)

    fun reload() = webView.reload()

    companion object {
        @JvmField val initialState = 0
    }
}

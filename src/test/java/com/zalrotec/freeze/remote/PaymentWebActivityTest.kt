/*
 * Runs PaymentWebActivity against a local ApiServer from start to finish. The test points
 * AuthHelper at the server and registers a device account for a token. It opens the activity in
 * pay mode, checks that every tariff plan is offered and clicks the one-month plan. It then
 * replays the WebView's page events back to the shop and expects the status to report the payment
 * as missing, with the activity still open.
 */
package com.zalrotec.freeze.remote

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import app.vpn.AuthHelper
import backend.ApiServer
import com.zalrotec.freeze.tv.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PaymentWebActivityTest {
    @Test
    fun planOpensTheConfirmationPageAndTheReturnFindsTheAccountStillUnpaid() {
        val server = ApiServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The host must be in the "auth_369" preferences before AuthHelper.init, and commit()
            // writes it synchronously so init reads it.
            app.getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
            AuthHelper.init(app)
            // A device account on the stand-in; new accounts are unpaid.
            AuthHelper.token = JSONObject(URL("http://${server.authority}/api/auth/device_register").readText()).getString("token")
            val activity = Robolectric.buildActivity(PaymentWebActivity::class.java, Intent().putExtra("mode", "pay")).setup().get()
            val text = Screen.text(activity)
            // Screen.text renders each plan button as "[label — amount ₽]", and the whole text is
            // the failure message.
            AuthHelper.tariffPlans.forEach { assertTrue(text, text.contains("[${it.label} — ${it.amount} ₽]")) }

            val views = all(activity.window.decorView)
            val web = views.filterIsInstance<WebView>().single()
            // first throws if no button text starts with the one-month label.
            views.filterIsInstance<Button>().first { it.text.startsWith("1 месяц") }.performClick()
            // The load happens after the click returns, so the test polls for it.
            assertTrue(Screen.waitFor { shadowOf(web).lastLoadedUrl != null })
            val page = shadowOf(web).lastLoadedUrl
            assertTrue(page, page.startsWith("http://${server.authority}/pay/confirm?plan=1mo&checkout=card"))
            // The confirmation URL must also be served by the local server, not only loaded.
            assertEquals(200, (URL(page).openConnection() as HttpURLConnection).responseCode)

            // The WebView's page events: the payment page (off the shop), then back on the shop's account page.
            val client = shadowOf(web).webViewClient
            client.onPageStarted(web, page, null)
            client.onPageStarted(web, "https://shop.example/account", null)
            // The status is set asynchronously after the return to the shop page, so the test
            // polls for the missing-payment wording.
            assertTrue(Screen.waitFor { activity.status.text.contains("не поступила") })
            assertTrue(AuthHelper.needsPayment)
            assertFalse(activity.isFinishing)
        } finally {
            // AuthHelper is process-wide, so the token and expiry flag are cleared even when an
            // assertion fails, and the server is always stopped.
            AuthHelper.token = ""
            AuthHelper.subExpired = false
            server.stop()
        }
    }

    /**
     * Lists the view and all its descendants depth-first, root first.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}

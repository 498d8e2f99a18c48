/*
 * Drives the home-screen widget through Robolectric's shadow AppWidgetManager. Its status text
 * follows AntiblockState.publishRunning. A tap opens WidgetVpnConnectActivity, which asks for VPN
 * consent before it starts AntiblockVpnService. A STOP broadcast clears the service's pending
 * restart. The views are read from the shadow on every status() call, so each assertion sees the
 * remote views from the latest publish.
 */
package com.zalrotec.freeze.remote

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.vpn.AntiblockState
import com.zalrotec.vpn369tv.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun widgetShowsTheVpnStateAndFollowsIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AntiblockWidget::class.java, R.layout.widget_antiblock)
        val status = { widgets.getViewFor(id).findViewById<TextView>(R.id.widgetStatus)!!.text.toString() }
        AntiblockState.publishRunning(app, false)
        assertEquals(app.getString(R.string.widget_off), status())

        // Both the service's tunnelRunning field and the published state are set before each
        // check. The field is put back to false at the end so other tests do not start with it
        // set.
        AntiblockVpnService.tunnelRunning = true
        AntiblockState.publishRunning(app, true)
        assertEquals(app.getString(R.string.widget_on), status())

        AntiblockVpnService.tunnelRunning = false
        AntiblockState.publishRunning(app, false)
        assertEquals(app.getString(R.string.widget_off), status())
    }

    @Test
    fun tapAsksConsentThenConnectsAndCloses() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(AntiblockWidget::class.java, R.layout.widget_antiblock)
        widgets.getViewFor(id).findViewById<TextView>(R.id.widgetStatus)!!.performClick()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(WidgetVpnConnectActivity::class.java.name, tap.component?.className)

        val activity = Robolectric.buildActivity(WidgetVpnConnectActivity::class.java, tap).create().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // No service may start while the consent request is still pending. Only RESULT_OK
        // delivered back to the activity lets the connect go on.
        assertTrue(shadowOf(app).peekNextStartedService() == null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())

        val start = shadowOf(app).nextStartedService
        assertEquals(AntiblockVpnService::class.java.name, start.component?.className)
        // The result alone triggers three things: the service start, the connecting toast and the
        // activity finishing.
        assertEquals(app.getString(R.string.widget_connecting), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopReceiverClearsThePendingRequest() {
        // Any object works as a pending request. The broadcast is limited to the app package, and
        // the main looper is idled so the receiver runs before the check.
        AntiblockVpnService.pendingRestart.set(Any())
        app.sendBroadcast(Intent("com.zalrotec.freeze.antiblock.STOP").setPackage(app.packageName))
        shadowOf(app.mainLooper).idle()
        assertEquals(null, AntiblockVpnService.pendingRestart.get())
    }
}

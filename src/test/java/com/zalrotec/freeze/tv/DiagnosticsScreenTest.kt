/*
 * Tests the help dialog's full-diagnostics upload and the crash report shown on the next launch,
 * against a local ApiServer. Once paired, the upload runs with a VLESS session active, and the
 * server's tvDiagnostics must hold each layered SOCKS check with the link and token masked.
 * Unpaired, a toast refuses and nothing reaches the server. A crash caught after a CrashLog mark
 * must surface in a dialog on the next launch and be posted to the server's crash logs. close()
 * resets VpnState, the CrashGuard flags and the redirect property after each test.
 */
package com.zalrotec.freeze.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import app.vpn.AuthHelper
import app.vpn.CrashGuard
import app.vpn.VpnState
import backend.ApiServer
import com.zalrotec.freeze.CrashLog
import com.zalrotec.vpn369tv.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The help dialog's full diagnostics and the crash dialog of the next start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server's authority is committed into auth_369 while the field is built, so every launch
     * in this class uses it.
     */
    private val server = ApiServer().also { app.getSharedPreferences("auth_369", 0).edit().putString("api_host", it.authority).commit() }
    private var controller: ActivityController<TvMainActivity>? = null

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        VpnState.reset()
        CrashGuard.recovering = false
        CrashGuard.safeMode = false
        System.clearProperty("diag.redirect")
        server.stop()
    }

    private fun launch(): TvMainActivity = Robolectric.buildActivity(TvMainActivity::class.java).also { controller = it }.setup().get()

    private fun launchUnpaired(): TvMainActivity = launch().also { a -> assertTrue(Screen.waitFor { a.pairCode.text.isNotBlank() }) }

    /** Help dialog, then its neutral button "Полная диагностика → VPS". */
    private fun pressFullDiagnostics(a: TvMainActivity) {
        a.requireViewById<View>(R.id.btnInfo).performClick()
        (Screen.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
    }

    @Test
    fun pairedDiagnosticsUploadsTheMaskedLayeredReportAndShowsSuccess() {
        val a = launchUnpaired()
        server.accept(a.pairCode.text.toString())
        assertTrue(Screen.waitFor(8000) { a.accountView?.visibility == View.VISIBLE })
        Screen.dialog()?.dismiss()
        // diag.redirect is a comma-separated list of from=to pairs. It points both probe URLs at
        // the local server, so the HTTP checks get their 204 without the outside network.
        System.setProperty("diag.redirect", "https://www.google.com/=http://${server.authority}/,https://www.youtube.com/=http://${server.authority}/")
        val link = "vless://1b4e28ba-2fa1-11d2-883f-0016d3cca427@127.0.0.1:443?security=none#home"
        // An active VLESS session is what makes the report include the SOCKS layer checks listed
        // below.
        assertTrue(VpnState.startVless(app, link, false, emptyList(), emptyList()).ok)

        pressFullDiagnostics(a)

        assertTrue(Screen.text(a), Screen.waitFor(15000) { Screen.text(a).contains("Диагностика на VPS") })
        assertTrue(a.vpnStatus.text.startsWith("✅ Отчёт загружен"))
        val report = server.tvDiagnostics
        listOf("SOCKS SOCKET_CREATE: OK", "SOCKS TCP: OK", "SOCKS GREETING: OK", "SOCKS CONNECT: OK", "SOCKS HTTP: OK 204", "Google 204 [XRAY_SOCKS]: HTTP 204", "vless://***")
            .forEach { assertTrue(it, report.contains(it)) }
        // Masking: neither the session token nor the first segment of the link's UUID may appear
        // anywhere in the uploaded text.
        assertFalse(report.contains(AuthHelper.token))
        assertFalse(report.contains("1b4e28ba"))
    }

    @Test
    fun unpairedDiagnosticsIsRefused() {
        val a = launchUnpaired()

        pressFullDiagnostics(a)

        assertTrue(Screen.waitFor { ShadowToast.getTextOfLatestToast() == "Сначала привяжи ТВ (нет сессии)" })
        assertEquals("", server.tvDiagnostics)
    }

    @Test
    fun nextStartAfterACrashDuringConnectShowsTheCrashDialogAndSendsTheCrashLog() {
        CrashLog.mark(app, "3f/9 перед generateConfig")
        // Calling the default handler directly acts as an uncaught crash. The CrashLog mark set
        // just before is the step the next launch must report.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("engine config"))

        val a = launch()

        assertTrue(Screen.waitFor { Screen.text(a).contains("Прошлый запуск упал при подключении") })
        assertTrue(Screen.text(a).contains("3f/9 перед generateConfig"))
        assertTrue(Screen.waitFor { synchronized(server.crashLogs) { server.crashLogs.any { it.contains("3f/9") && it.contains("IllegalStateException: engine config") } } })
    }
}

package app.vpn

import backend.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The full diagnostics upload against the backend stand-in, with the core's SOCKS inbound running. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticReportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ApiServer()

    @After
    fun stop() {
        VpnState.reset()
        AuthHelper.token = ""
        System.clearProperty("diag.redirect")
        server.stop()
    }

    @Test
    fun pairedReportReachesTheServerWithLayeredLinesAndSecretsMasked() {
        app.getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
        val account = ApiServer.Account("tv-1", "0123456789abcdef0123456789abcdef").also { server.accounts[it.token] = it }
        AuthHelper.init(app) // as the TV screen does on start
        AuthHelper.token = account.token
        System.setProperty("diag.redirect", "https://www.google.com/=http://${server.authority}/,https://www.youtube.com/=http://${server.authority}/")
        val link = "vless://1b4e28ba-2fa1-11d2-883f-0016d3cca427@127.0.0.1:443?security=none#home"
        assertTrue(VpnState.startVless(app, link, false, emptyList(), emptyList()).ok)

        val steps = ArrayList<String>()
        val (ok, message) = DiagnosticReport.buildAndUploadReport(app) { steps += it }

        assertTrue(message, ok)
        assertEquals("• Отправка на сервер", steps.last())
        val report = server.tvDiagnostics
        listOf("SOCKS: TCP OK", "SOCKS: GREETING OK", "SOCKS: CONNECT OK", "SOCKS: HTTP OK", "Google 204 [XRAY_SOCKS]: HTTP 204", "vless://***")
            .forEach { assertTrue(it, report.contains(it)) }
        assertFalse(report.contains(account.token))
        assertFalse(report.contains("1b4e28ba"))
    }
}

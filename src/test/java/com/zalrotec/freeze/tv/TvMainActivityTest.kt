package com.zalrotec.freeze.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.content.pm.ResolveInfo
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.vpn.RouteManager
import app.vpn.VpnState
import backend.ApiServer
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.vpn369tv.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest {
    private lateinit var server: ApiServer
    private var controller: ActivityController<TvMainActivity>? = null
    private var service: ServiceController<AntiblockVpnService>? = null

    @Before
    fun backend() {
        server = ApiServer()
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        service?.destroy() // as the system does once the service stopped itself; its stop ticket opens
        VpnState.reset()
        server.stop()
    }

    private fun launch(): TvMainActivity = Robolectric.buildActivity(TvMainActivity::class.java).also { controller = it }.setup().get()

    /** Starts unpaired and waits for the pairing code from the stand-in. */
    private fun launchUnpaired(): TvMainActivity = launch().also { a -> assertTrue(Screen.waitFor { a.pairCode.text.isNotBlank() && a.qrImage.drawable != null }) }

    /** Pairs through the stand-in as a user would, then returns the screen showing the account. */
    private fun launchPaired(): TvMainActivity {
        val a = launchUnpaired()
        server.accept(a.pairCode.text.toString())
        // the unpaid account's payment dialog comes after the panel: wait for it before closing it
        assertTrue(Screen.waitFor(8000) { a.accountView?.visibility == View.VISIBLE && Screen.text(a).contains("Пробный период истёк") })
        Screen.waitFor(300) { false }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        return a
    }

    private fun latestAlert(): AlertDialog = Screen.dialog() as AlertDialog

    @Test
    fun opensUnpairedWithPairingPanelCodeQrAndStatus() {
        val a = launchUnpaired()
        assertEquals(View.VISIBLE, a.pairPanel?.visibility)
        assertEquals(View.VISIBLE, a.qrPanel?.visibility)
        assertEquals("Ожидание подключения…", a.vpnStatus.text.toString())
        assertEquals(server.pairings.values.single().code.toList().joinToString(" "), a.pairCode.text.toString())
        assertEquals(View.GONE, a.btnConnect?.visibility)
    }

    @Test
    fun infoButtonOpensHelpWithDeviceLines() {
        val a = launchUnpaired()
        a.requireViewById<View>(R.id.btnInfo).performClick()
        val text = Screen.text(a)
        assertTrue(text.contains("Модель: ${Build.MODEL}"))
        assertTrue(text.contains("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"))
        assertTrue(text.contains("[📋 Полная диагностика → VPS]"))
    }

    @Test
    fun menuButtonOpensMenuWithFiveItems() {
        val a = launchPaired()
        a.btnServer!!.performClick()
        val list = latestAlert().listView
        assertEquals(5, list.adapter.count)
        assertEquals("🚪 Отвязать ТВ (выйти)", list.adapter.getItem(3))
        assertEquals(1, a.menuOpenCount)
    }

    @Test
    fun vpnAppsButtonListsLauncherApps() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.player"; name = "Main"; applicationInfo = ApplicationInfo().apply { packageName = "org.example.player" } }
            nonLocalizedLabel = "Player"
        }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), info)
        val a = launchPaired()
        a.btnVpnApps!!.performClick()
        assertTrue(Screen.waitFor { Screen.text(a).contains("Player\norg.example.player") })
    }

    @Test
    fun dpadMovesFocusBetweenButtons() {
        val a = launchPaired()
        val connect = a.btnConnect!!
        assertTrue(connect.isFocused)
        val next = connect.focusSearch(View.FOCUS_RIGHT)
        assertEquals(a.btnServer, next)
        next.requestFocus()
        Screen.waitFor(500) { false }
        assertEquals(1.06f, a.btnServer!!.scaleX, 0.001f)
        assertEquals(1f, connect.scaleX, 0.001f)
    }

    /** Pairs a paid account with an app chosen, grants VPN consent and waits for the tunnel to be up. */
    private fun launchConnected(): TvMainActivity {
        val app = RuntimeEnvironment.getApplication()
        RouteManager.saveSelection(app, setOf("org.example.player"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.player" })
        val a = launchUnpaired()
        server.accept(a.pairCode.text.toString())!!.expiry = System.currentTimeMillis() / 1000 + 86_400 * 30
        assertTrue(Screen.waitFor(8000) { shadowOf(a).peekNextStartedActivityForResult() != null })
        val consent = shadowOf(a).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null) // the user granted VPN consent
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(Screen.waitFor(8000) { shadowOf(app).peekNextStartedService() != null })
        service = Robolectric.buildService(AntiblockVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(Screen.text(a), Screen.waitFor(12000) { a.vpnStatus.text.startsWith("✅ Подключено!") })
        return a
    }

    @Test
    fun paidConnectAsksConsentStartsCoreAndServiceAndChecksTheTunnel() {
        val app = RuntimeEnvironment.getApplication()
        val a = launchConnected()
        assertEquals("■  Отключить VPN", a.btnConnect!!.text.toString())
        assertTrue(Screen.text(a).contains("Работа в фоне"))
        val settings = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } })
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitFor { shadowOf(a).peekNextStartedActivity()?.action == settings.action })
        assertEquals(settings.data, shadowOf(a).nextStartedActivity.data)
        a.btnConnect!!.performClick()
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(Screen.waitFor { a.btnConnect!!.text.toString() == "▶  Подключить VPN" })
    }

    @Test
    fun serverMenuListsAutoThenTheServersAndTheCurrentOneSaysSo() {
        val a = launchConnected()
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        a.btnServer!!.performClick()
        latestAlert().listView.performItemClick(null, 0, 0)
        assertTrue(Screen.waitFor { (Screen.dialog() as? AlertDialog)?.listView?.adapter?.getItem(0) == "⚡ Авто" })
        val list = latestAlert().listView
        assertEquals(listOf("⚡ Авто", "VPS2", "🇳🇱 Нидерланды", "🇫🇮 Финляндия"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 1, 1)
        assertTrue(Screen.waitFor { a.vpnStatus.text.toString() == "Уже на VPS2" })
    }

    @Test
    fun unpaidConnectButtonLeadsToPaymentAndStartsNothing() {
        val a = launchPaired()
        a.btnConnect!!.performClick()
        assertTrue(Screen.waitFor { Screen.text(a).contains("Пробный период истёк") })
        assertEquals(null, shadowOf(a).peekNextStartedActivityForResult())
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }

    @Test
    fun paidConnectWithNoChosenAppsIsRefusedAndOpensThePicker() {
        val a = launchUnpaired()
        server.accept(a.pairCode.text.toString())!!.expiry = System.currentTimeMillis() / 1000 + 86_400 * 30
        assertTrue(Screen.waitFor(8000) { a.vpnStatus.text.toString() == "Выберите приложения для VPN — общий туннель отключён" })
        assertEquals(null, shadowOf(a).peekNextStartedActivityForResult())
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }

    @Test
    fun acceptedCodeSavesSessionShowsExpiredAccountAndPayment() {
        val a = launchUnpaired()
        val account = server.accept(a.pairCode.text.toString())!!
        assertTrue(Screen.waitFor(8000) { Screen.text(a).contains("Пробный период истёк") })
        assertEquals(account.token, a.getSharedPreferences("tv_prefs", 0).getString("tv_auth_token", null))
        assertEquals("Аккаунт: user1\nПодписка: истекла", a.accountView!!.text.toString())
        assertEquals(View.GONE, a.pairPanel?.visibility)
    }

    @Test
    fun expiredCodeBringsANewOne() {
        val a = launchUnpaired()
        val first = a.pairCode.text.toString()
        server.expire(first.filter { !it.isWhitespace() })
        assertTrue(Screen.waitFor(8000) { server.pairings.size == 2 && a.pairCode.text.toString() != first })
        assertEquals(a.pairingToken, server.pairings.values.single { !it.expired }.token)
    }

    @Test
    fun autoRegistrationCreatesAnAccountOnTheServer() {
        val a = launchUnpaired()
        a.autoRegButton!!.performClick()
        assertTrue(Screen.waitFor(8000) { a.isPaired() && Screen.text(a).contains("Пробный период истёк") })
        assertEquals(server.accounts.values.single().token, a.getSharedPreferences("tv_prefs", 0).getString("tv_auth_token", null))
        assertEquals("Пробный период истёк", a.vpnStatus.text.toString())
    }

    @Test
    fun unbindClearsTheAccountAndShowsAFreshCode() {
        val a = launchPaired()
        a.btnServer!!.performClick()
        shadowOf(latestAlert()).clickOnItem(3)
        assertTrue(Screen.waitFor { Screen.text(a).contains("Отвязать ТВ?") })
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitFor(8000) { server.pairings.size == 2 && a.pairCode.text.isNotBlank() && server.accounts.isEmpty() })
        assertFalse(a.isPaired())
        assertFalse(a.getSharedPreferences("tv_prefs", 0).contains("acct_login"))
        assertEquals(View.VISIBLE, a.pairPanel?.visibility)
        assertEquals("Готов к подключению", a.serverStatus.text.toString())
    }

    /** Opens "Привязать аккаунт" from the payment dialog and presses "Сохранить" with [email] and [password]. */
    private fun saveCredentials(a: TvMainActivity, email: String, password: String) {
        a.showPayment("", true)
        assertTrue(Screen.waitFor { Screen.text(a).contains("Пробный период истёк") })
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitFor { Screen.text(a).contains("Привязать аккаунт") })
        val fields = ArrayList<EditText>()
        fun collect(v: View) { if (v is EditText) fields.add(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(latestAlert().window!!.decorView)
        fields[0].setText(email)
        fields[1].setText(password)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screen.waitFor(100) { false }
    }

    @Test
    fun emailAndPasswordReachTheServer() {
        val a = launchPaired()
        saveCredentials(a, "tv@example.org", "secret1")
        val account = server.accounts.values.single()
        assertTrue(Screen.waitFor { account.email == "tv@example.org" && ShadowToast.getTextOfLatestToast() == "Email и пароль сохранены" })
        assertEquals("secret1", account.password)
    }

    @Test
    fun badEmailOrShortPasswordIsRefused() {
        val a = launchPaired()
        saveCredentials(a, "not-an-email", "secret1")
        assertEquals("Введите корректный email", ShadowToast.getTextOfLatestToast())
        saveCredentials(a, "tv@example.org", "12345")
        assertEquals("Пароль — не короче 6 символов", ShadowToast.getTextOfLatestToast())
        Screen.waitFor(300) { false }
        assertEquals("", server.accounts.values.single().email)
    }
}

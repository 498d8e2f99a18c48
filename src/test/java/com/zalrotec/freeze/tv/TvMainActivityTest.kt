/*
 * Exercises TvMainActivity end to end under Robolectric against a fresh local ApiServer per test.
 * It covers pairing, auto-registration, unbinding, the menus, the VPN app picker, server choice,
 * MediaDirect, quick-launch tiles and credential entry. The helpers build on each other:
 * launchUnpaired waits for a code, launchPaired accepts it on the server, and launchConnected also
 * makes the account paid, grants consent and starts the service. serviceFollows plays the system's
 * part for the service, delivering each queued intent. close() tears down the activity, the
 * service controller, VpnState and the server.
 */
package com.zalrotec.freeze.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.vpn.RouteManager
import app.vpn.VpnState
import backend.ApiServer
import java.time.Duration
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.ShadowVpnServiceBuilder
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
        // A new server per test, so pairings and accounts start empty. Its authority is written
        // with commit(), which writes synchronously, so it is in place before launch().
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
        // The account that accept creates is expired by default, so the screen goes on to the
        // payment dialog the next line waits for.
        server.accept(a.pairCode.text.toString())
        // the unpaid account's payment dialog comes after the panel: wait for it before closing it
        assertTrue(Screen.waitFor(8000) { a.accountView?.visibility == View.VISIBLE && Screen.text(a).contains("Пробный период истёк") })
        // The never-true predicate makes this a 300 ms pump. Any dialog posted late is shown
        // before all shown dialogs are dismissed.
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
        // The code shows with a space between characters, so a code 1234 would read 1 2 3 4.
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
        // Row 3 is the unbind entry that unbindClearsTheAccountAndShowsAFreshCode clicks by index.
        // One click counts as one menu opening.
        assertEquals(1, a.menuOpenCount)
    }

    /** Installs [pkg] with a TV launcher entry labelled [label], as the package manager knows an installed app. */
    private fun installApp(pkg: String, label: String) {
        // Registers the package, an activity in it and a MAIN filter with the leanback launcher
        // category, so queries for TV launcher activities find the app.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = main.className; applicationInfo = appInfo; nonLocalizedLabel = label })
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
    }

    /** Opens the VPN app picker, waits for its list, taps the rows [taps] and saves; returns the rows shown. */
    private fun pickApps(a: TvMainActivity, vararg taps: Int, open: () -> Unit = { a.btnVpnApps!!.performClick() }): List<Any> {
        open()
        assertTrue(Screen.waitFor { Screen.text(a).contains("VPN только для отмеченных приложений") })
        val list = latestAlert().listView
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        // Each tap toggles the row at that position, in the order given. The positive button then
        // saves the choice.
        for (row in taps) list.performItemClick(list, row, row.toLong())
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return rows
    }

    @Test
    fun vpnAppPickerListsTheSelectedFirstAndItsSaveSetsTheTunnelAppsOrStopsTheVpn() {
        installApp("org.example.browser", "Browser")
        val a = launchConnected()
        // launchConnected saved Player as selected, so it comes first, and the others follow by
        // label. Tapping rows 0 and 1 unticks Player and ticks Browser, leaving only the browser
        // in the TUN.
        assertEquals(listOf("Player\norg.example.player", "Browser\norg.example.browser", "YouTube\ncom.google.android.youtube"), pickApps(a, 0, 1))
        serviceFollows {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the service rebuilds its TUN after a short delay
            ShadowVpnServiceBuilder.established(it)?.allowedApplications == listOf("org.example.browser")
        }
        // The button label counts the saved apps, here one.
        assertEquals("Приложения VPN (1)", a.btnVpnApps!!.text.toString())
        // Tapping row 0 unticks the browser. Saving an empty choice makes the activity send STOP
        // to the service instead of a rebuild.
        pickApps(a, 0)
        assertTrue(Screen.waitFor { a.vpnStatus.text.toString() == "Выберите приложения для VPN" })
        val stop = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("com.zalrotec.freeze.antiblock.STOP", stop?.action)
        service!!.withIntent(stop).startCommand(0, 3) // its stop ticket opens when the service is destroyed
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
        // The focused button scales to 1.06 after a short delay, hence the 500 ms pump. The button
        // that lost focus goes back to scale 1.
        assertEquals(1.06f, a.btnServer!!.scaleX, 0.001f)
        assertEquals(1f, connect.scaleX, 0.001f)
    }

    /** Pairs a paid account with an app chosen, grants VPN consent and waits for the tunnel to be up. */
    private fun launchConnected(vararg apps: String = arrayOf("org.example.player")): TvMainActivity {
        val app = RuntimeEnvironment.getApplication()
        // The apps are saved before launch so the connect after pairing has something to tunnel.
        // paidConnectWithNoChosenAppsIsRefusedAndOpensThePicker shows that with none it is
        // refused.
        RouteManager.saveSelection(app, apps.toSet())
        installApp("org.example.player", "Player")
        installApp("com.google.android.youtube", "YouTube")
        val a = launchUnpaired()
        // The expiry is set 30 × 86 400 s ahead in Unix seconds, which makes the account paid, so
        // the activity starts connecting and asks for VPN consent.
        server.accept(a.pairCode.text.toString())!!.expiry = System.currentTimeMillis() / 1000 + 86_400 * 30
        assertTrue(Screen.waitFor(8000) { shadowOf(a).peekNextStartedActivityForResult() != null })
        val consent = shadowOf(a).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null) // the user granted VPN consent
        // With RESULT_OK the activity goes on to start the service. Robolectric only queues that
        // intent, so the test builds the service from it next.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertTrue(Screen.waitFor(8000) { shadowOf(app).peekNextStartedService() != null })
        service = Robolectric.buildService(AntiblockVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(Screen.text(a), Screen.waitFor(12000) { a.vpnStatus.text.startsWith("✅ Подключено!") })
        return a
    }

    /**
     * Plays the system's part for the VPN service until [done] holds for it: each queued intent
     * reaches the service; one that stopped itself is destroyed, and a START creates a new one.
     */
    private fun serviceFollows(done: (AntiblockVpnService) -> Boolean) {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(Screen.waitFor(15000) {
            val next = shadowOf(app).nextStartedService
            if (next != null) {
                // An intent goes to the live service if there is one. Otherwise it creates a new
                // service, the first start using startId 1.
                val s = service?.withIntent(next)?.startCommand(0, 2)
                    ?: Robolectric.buildService(AntiblockVpnService::class.java, next).create().startCommand(0, 1)
                service = s
                // Clearing service lets the next queued START build a fresh instance instead of
                // reusing the one that stopped itself.
                if (shadowOf(s.get()).isStoppedBySelf) { s.destroy(); service = null }
            }
            // The predicate only runs against a live service; while there is none the wait goes
            // on.
            service?.get()?.let(done) == true
        })
    }

    @Test
    fun paidConnectAsksConsentStartsCoreAndServiceAndChecksTheTunnel() {
        val app = RuntimeEnvironment.getApplication()
        val a = launchConnected()
        assertEquals("■  Отключить VPN", a.btnConnect!!.text.toString())
        // Once connected, the background-work prompt shows. Its positive button must open the
        // battery-optimization settings for this package, so a resolver for that intent is
        // registered first.
        assertTrue(Screen.text(a).contains("Работа в фоне"))
        val settings = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } })
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitFor { shadowOf(a).peekNextStartedActivity()?.action == settings.action })
        assertEquals(settings.data, shadowOf(a).nextStartedActivity.data)
        // Pressing connect while connected disconnects. The intent it queues is delivered to the
        // running service by hand, and then the label returns to connect.
        a.btnConnect!!.performClick()
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(Screen.waitFor { a.btnConnect!!.text.toString() == "▶  Подключить VPN" })
    }

    /** Opens the menu's server item and returns the server list once the lookup has filled it. */
    private fun serverList(a: TvMainActivity): ListView {
        a.btnServer!!.performClick()
        // Menu row 0 is the server entry. The wait ends once the lookup has shown a list whose
        // first row is Auto.
        latestAlert().listView.performItemClick(null, 0, 0)
        assertTrue(Screen.waitFor { (Screen.dialog() as? AlertDialog)?.listView?.adapter?.getItem(0) == "⚡ Авто" })
        return latestAlert().listView
    }

    @Test
    fun serverMenuListsAutoThenTheServersAndAChoiceReconnectsToIt() {
        val a = launchConnected()
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        val list = serverList(a)
        // Auto comes first, then the servers the local server returns.
        assertEquals(listOf("⚡ Авто", "VPS2", "🇳🇱 Нидерланды", "🇫🇮 Финляндия"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 1, 1)
        // Row 1 is the current server, so picking it only reports that it is already in use.
        assertTrue(Screen.waitFor { a.vpnStatus.text.toString() == "Уже на VPS2" })
        // another server: the tunnel is stopped and comes back on that server's link
        serverList(a).performItemClick(null, 2, 2)
        serviceFollows { VpnState.lastUri == server.vlessLink("nl1") && a.vpnStatus.text.startsWith("✅ Подключено!") }
        assertEquals("🇳🇱 Нидерланды", a.currentServerName())
        // Auto: the tunnel comes back on the exit Auto picks among the stand-in's servers
        serverList(a).performItemClick(null, 0, 0)
        serviceFollows { VpnState.lastUri == server.vlessLink("vps2b") && a.vpnStatus.text.startsWith("✅ Подключено!") }
        assertEquals("⚡ Авто", a.currentServerName())
    }

    @Test
    fun menuReconnectBringsTheTunnelBackWithANewCore() {
        val a = launchConnected()
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // routeEpoch is read before the reconnect, so the wait can tell the new core by a larger
        // value.
        val epoch = VpnState.routeEpoch.get()
        a.btnServer!!.performClick()
        // Menu row 1 is the reconnect entry.
        latestAlert().listView.performItemClick(null, 1, 1)
        serviceFollows { VpnState.routeEpoch.get() > epoch && a.vpnStatus.text.startsWith("✅ Подключено!") }
        // The reconnect lands on vps2b's link, the same exit the Auto case in
        // serverMenuListsAutoThenTheServersAndAChoiceReconnectsToIt picks.
        assertEquals(server.vlessLink("vps2b"), VpnState.lastUri)
    }

    @Test
    fun quickLaunchTileIsAddedLaunchesItsAppAndGoesOnLongPress() {
        installApp("org.example.player", "Player")
        val a = launchPaired()
        a.requireViewById<View>(R.id.btnAddApp).performClick()
        assertTrue(Screen.waitFor { Screen.text(a).contains("Добавить в быстрый запуск") })
        // Row 0 of the add list is the installed Player app.
        latestAlert().listView.performItemClick(null, 0, 0)
        val row = a.requireViewById<ViewGroup>(R.id.quickLaunchRow)
        // The tile is looked up again on each call, so once removed it reads as null.
        fun tile() = (0 until row.childCount).map { row.getChildAt(it) as Button }.firstOrNull { it.text == "Player" }
        tile()!!.performClick()
        assertEquals("org.example.player", shadowOf(a).nextStartedActivity.component?.packageName)
        tile()!!.performLongClick()
        assertTrue(Screen.waitFor { Screen.text(a).contains("Убрать ярлык?") })
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitFor { tile() == null })
        // Removal also empties the saved quick-launch list, not only the row.
        assertEquals(emptyList<Pair<String, String>>(), a.quickLaunchApps())
    }

    @Test
    fun mediaDirectWithOtherAppsSaysWhyAndOpensThePickerAndWithOnlyYoutubeConnectsDirect() {
        val a = launchConnected("org.example.player", "com.google.android.youtube")
        fun mediaDirect() {
            a.btnServer!!.performClick()
            // Menu row 4 is MediaDirect. Its confirm dialog must be accepted before the activity
            // acts on it.
            latestAlert().listView.performItemClick(null, 4, 4)
            assertTrue(Screen.waitFor { Screen.text(a).contains("MediaDirect без VPS") })
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // With the player also chosen, MediaDirect refuses with the status below and opens the
        // picker. Tapping row 0 there unticks the player and leaves the other package.
        pickApps(a, 0, open = ::mediaDirect)
        assertEquals("MediaDirect: оставьте в списке VPN только YouTube и/или Discord", a.vpnStatus.text.toString())
        mediaDirect()
        serviceFollows { VpnState.isMediaDirect() && a.vpnStatus.text.startsWith("✅ Подключено!") }
        // The established TUN lets only the remaining package through.
        assertEquals(listOf("com.google.android.youtube"), ShadowVpnServiceBuilder.established(service!!.get())!!.allowedApplications)
    }

    @Test
    fun unpaidConnectButtonLeadsToPaymentAndStartsNothing() {
        val a = launchPaired()
        a.btnConnect!!.performClick()
        assertTrue(Screen.waitFor { Screen.text(a).contains("Пробный период истёк") })
        // For an unpaid account, neither a consent request nor a service start may be queued.
        assertEquals(null, shadowOf(a).peekNextStartedActivityForResult())
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }

    @Test
    fun stoppingWhileAConnectRunsLeavesNoCrashMarkForTheNextStart() {
        val a = launchUnpaired()
        // Starting with no link and logging the same step text the crash mark uses sets up a
        // connect attempt. The stop then comes while that attempt is still open.
        a.startVpn(null as String?)
        a.logLine("3f/9 перед generateConfig")
        a.stopVpn()
        a.finishAttempt(1L) // the stopped attempt ends after the stop
        assertFalse(java.io.File(a.filesDir, "tv_connect_attempt.txt").exists())
    }

    @Test
    fun paidConnectWithNoChosenAppsIsRefusedAndOpensThePicker() {
        val a = launchUnpaired()
        // The account is paid, but this test saves no apps, so connecting is refused with a status
        // and nothing is started.
        server.accept(a.pairCode.text.toString())!!.expiry = System.currentTimeMillis() / 1000 + 86_400 * 30
        assertTrue(Screen.waitFor(8000) { a.vpnStatus.text.toString() == "Выберите приложения для VPN — общий туннель отключён" })
        assertEquals(null, shadowOf(a).peekNextStartedActivityForResult())
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
    }

    @Test
    fun acceptedCodeSavesSessionShowsExpiredAccountAndPayment() {
        val a = launchUnpaired()
        // The token of the account that accept returns must become the saved session. The account
        // panel then shows user1 with an expired subscription, and the pairing panel is hidden.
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
        // The spaces between the shown characters are stripped to get the code the server knows.
        server.expire(first.filter { !it.isWhitespace() })
        // Once its code expires, the activity asks for a new pairing, so the server holds two
        // pairings and the shown code changes.
        assertTrue(Screen.waitFor(8000) { server.pairings.size == 2 && a.pairCode.text.toString() != first })
        // The activity must now hold the token of the only pairing that has not expired.
        assertEquals(a.pairingToken, server.pairings.values.single { !it.expired }.token)
    }

    @Test
    fun autoRegistrationCreatesAnAccountOnTheServer() {
        val a = launchUnpaired()
        // Auto-registration creates the server's only account, and its token becomes the saved
        // session.
        a.autoRegButton!!.performClick()
        assertTrue(Screen.waitFor(8000) { a.isPaired() && Screen.text(a).contains("Пробный период истёк") })
        assertEquals(server.accounts.values.single().token, a.getSharedPreferences("tv_prefs", 0).getString("tv_auth_token", null))
        assertEquals("Пробный период истёк", a.vpnStatus.text.toString())
    }

    @Test
    fun unbindClearsTheAccountAndShowsAFreshCode() {
        val a = launchPaired()
        a.btnServer!!.performClick()
        // Item 3 is the unbind entry. After confirming, the server drops the account and the
        // activity asks for a new pairing.
        shadowOf(latestAlert()).clickOnItem(3)
        assertTrue(Screen.waitFor { Screen.text(a).contains("Отвязать ТВ?") })
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitFor(8000) { server.pairings.size == 2 && a.pairCode.text.isNotBlank() && server.accounts.isEmpty() })
        assertFalse(a.isPaired())
        // Unbinding also removes the stored login from tv_prefs.
        assertFalse(a.getSharedPreferences("tv_prefs", 0).contains("acct_login"))
        assertEquals(View.VISIBLE, a.pairPanel?.visibility)
        assertEquals("Готов к подключению", a.serverStatus.text.toString())
    }

    /** Opens "Привязать аккаунт" from the payment dialog and presses "Сохранить" with [email] and [password]. */
    private fun saveCredentials(a: TvMainActivity, email: String, password: String) {
        // showPayment opens the payment dialog directly. Its positive button leads to the
        // credential form.
        a.showPayment("", true)
        assertTrue(Screen.waitFor { Screen.text(a).contains("Пробный период истёк") })
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Screen.waitFor { Screen.text(a).contains("Привязать аккаунт") })
        val fields = ArrayList<EditText>()
        // EditTexts are gathered in view-tree order: the first is the email field and the second
        // is the password field.
        fun collect(v: View) { if (v is EditText) fields.add(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(latestAlert().window!!.decorView)
        fields[0].setText(email)
        fields[1].setText(password)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A short pump lets the validation toast or the request go out before the caller checks.
        Screen.waitFor(100) { false }
    }

    @Test
    fun emailAndPasswordReachTheServer() {
        val a = launchPaired()
        saveCredentials(a, "tv@example.org", "secret1")
        val account = server.accounts.values.single()
        // The server records the email and password once the save reaches it, and the success
        // toast follows.
        assertTrue(Screen.waitFor { account.email == "tv@example.org" && ShadowToast.getTextOfLatestToast() == "Email и пароль сохранены" })
        assertEquals("secret1", account.password)
    }

    @Test
    fun badEmailOrShortPasswordIsRefused() {
        val a = launchPaired()
        saveCredentials(a, "not-an-email", "secret1")
        // Each bad entry is refused with its own toast. 12345 has only 5 characters, one short of
        // the 6 required.
        assertEquals("Введите корректный email", ShadowToast.getTextOfLatestToast())
        saveCredentials(a, "tv@example.org", "12345")
        assertEquals("Пароль — не короче 6 символов", ShadowToast.getTextOfLatestToast())
        Screen.waitFor(300) { false }
        // After the 300 ms pump the account's email is still empty, so neither refused entry
        // reached the server.
        assertEquals("", server.accounts.values.single().email)
    }
}

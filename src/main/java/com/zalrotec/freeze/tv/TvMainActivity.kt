package com.zalrotec.freeze.tv

import com.zalrotec.freeze.remote.WhitelistAutoRefresh
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.tv.ui.FocusScaleListener
import app.tv.ui.TvActionTask
import app.tv.ui.TvMenuClickListener
import app.tv.ui.TvUiActions
import app.tv.ui.VpnAppPicker
import app.vpn.AuthHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zalrotec.vpn369tv.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Главный экран ТВ: привязка по коду и QR, аккаунт, подключение, меню, приложения VPN.
 * Действия экрана живут в app.tv.ui (TvActionTask и слушатели); здесь — виды, состояние и связи.
 */
class TvMainActivity : AppCompatActivity() {

    /** Pairing session: the counter names the current code request; stop() makes pollers stale. */
    class PairingCounter {
        @Volatile var active = true
        @Volatile var counter = 0L
        fun isCurrent(n: Long): Boolean = synchronized(this) { counter == n }
        fun stop() { synchronized(this) { counter++ } }
    }

    var btnConnect: Button? = null
    var btnServer: Button? = null
    var btnUpdate: Button? = null
    var btnVpnApps: Button? = null
    var autoRegButton: Button? = null
    var accountView: TextView? = null
    var loginPanel: View? = null
    var pairPanel: View? = null
    var pairFooter: View? = null
    var hintView: View? = null
    var qrPanel: View? = null
    var qrCaption: View? = null
    lateinit var qrImage: ImageView
    lateinit var pairCode: TextView
    lateinit var serverStatus: TextView
    lateinit var vpnStatus: TextView
    var contentRoot: View? = null
    var scrollView: ScrollView? = null
    var focusTarget: View? = null

    var activeDialog: f.h_2?
        get() = Companion.activeDialog
        set(value) { Companion.activeDialog = value }
    var alertDialog: AlertDialog? = null
    var alertShowing = false
    var infoDialog: AlertDialog? = null
    var menuDialog: AlertDialog? = null

    val pairCounter = PairingCounter()
    val pairingGeneration get() = pairCounter
    val pairingPoller get() = pairCounter
    val pairingActive get() = pairCounter.active
    @Volatile var pairRequested = false
    /** Token of the shown pairing code: the poller sends it, the QR and the scroll are checked against it. */
    @Volatile var pairingToken: String? = null
    var pairToken by this::pairingToken
    var pairingCode by this::pairingToken
    val scrollToken get() = pairingToken
    var awaitingPairing = false
    var pairCodeReady by this::awaitingPairing
    var autoRegInProgress = false
    var registering by this::autoRegInProgress

    val connecting = AtomicBoolean(false)
    /** Id of the current connect attempt; a newer attempt or a stop makes older ids stale. */
    private val connectAttempt = AtomicLong()
    @Volatile var vlessUri: String? = null
    var serversRequestId = 0L
    var menuOpenCount = 0
    val appPicker = lazy { TvActionTask(this, 25)() as VpnAppPicker }
    val abiSupported = lazy { TvActionTask(this, 22)() as Boolean }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)
        AuthHelper.init(this)
        WhitelistAutoRefresh.install(application)
        contentRoot = findViewById(R.id.contentRoot)
        scrollView = findViewById(R.id.scrollView)
        serverStatus = findViewById(R.id.serverStatus)
        vpnStatus = findViewById(R.id.vpnStatus)
        accountView = findViewById(R.id.accountView)
        pairPanel = findViewById(R.id.pairPanel)
        pairCode = findViewById(R.id.pairCode)
        qrPanel = findViewById(R.id.qrPanel)
        qrCaption = findViewById(R.id.qrCaption)
        qrImage = findViewById(R.id.qrImage)
        pairFooter = findViewById(R.id.pairFooter)
        loginPanel = findViewById(R.id.loginPanel)
        hintView = findViewById(R.id.hintView)
        btnConnect = findViewById(R.id.btnConnect)
        btnServer = findViewById(R.id.btnServer)
        btnVpnApps = findViewById(R.id.btnVpnApps)
        btnUpdate = findViewById(R.id.btnUpdate)
        autoRegButton = findViewById(R.id.autoRegButton)
        val btnInfo = findViewById<Button>(R.id.btnInfo)
        val btnAddApp = findViewById<Button>(R.id.btnAddApp)
        // TvMenuClickListener actions: 0 VPN apps, 1 connect, 2 help, 3 update, 4 menu, 5 add tile, 6 auto-register.
        listOf(btnVpnApps, btnConnect, btnInfo, btnUpdate, btnServer, btnAddApp, autoRegButton).forEachIndexed { action, btn ->
            btn?.setOnClickListener(TvMenuClickListener(this, action))
            btn?.let { applyFocusScale(it, 1.06f) }
        }
        focusTarget = if (isPaired()) btnConnect else autoRegButton
        vlessUri = getSharedPreferences("antiblock", 0).getString("vless_uri", null)
        serverStatus.text = currentServerName()
        if (isPaired()) {
            TvActionTask(this, 17)()
            thread(name = "tv-account", block = TvActionTask(this, 13))
            connect(null)
        } else {
            TvActionTask(this, 18)()
            TvActionTask(this, 19)()
        }
    }

    override fun onDestroy() {
        pairCounter.active = false
        pairCounter.stop()
        super.onDestroy()
    }

    // --- threads ---

    fun runOnUi(fn: () -> Any?) {
        if (!isClosing()) runOnUiThread { if (!isClosing()) fn() }
    }

    fun post(fn: () -> Any?) = runOnUi(fn)

    fun postToUi(fn: () -> Any?) = runOnUi(fn)

    fun isClosing(): Boolean = isFinishing || isDestroyed

    fun isForeground(): Boolean = !isClosing() && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    fun canShowDialogs(): Boolean = !isClosing()

    // --- status lines ---

    fun showStatus(text: String) = runOnUi { vpnStatus.text = text }

    fun setStatus(text: String) = showStatus(text)

    fun showServerStatus(text: String) = runOnUi { serverStatus.text = text }

    /** Flag and name of the chosen server, or Auto. */
    fun currentServerName(): String {
        if (AuthHelper.isServerAuto(this)) return "⚡ Авто"
        val id = AuthHelper.selectedServer
        val name = runCatching { AuthHelper.getServerList().firstOrNull { it.first == id }?.second }.getOrNull() ?: id
        return AuthHelper.flagEmoji(name)
    }

    // --- screen refresh ---

    /** Account panel when paired, pairing panel otherwise; both refresh the buttons. */
    fun refreshUi() = runOnUi { TvActionTask(this, if (isPaired()) 17 else 18)() }

    /** Buttons: connect, menu, VPN apps. */
    fun refreshMainUi() {
        TvActionTask(this, 10)()
        TvActionTask(this, 11)()
    }

    /** Hides the account panel so that the next refresh draws it anew. */
    fun hideAccountView() {
        accountView?.visibility = View.GONE
        refreshUi()
    }

    fun focusMainButton() {
        val btn = btnConnect
        (if (btn != null && btn.visibility == View.VISIBLE) btn else findViewById(R.id.btnInfo))?.requestFocus()
    }

    fun applyFocusScale(view: View, scale: Float) {
        view.onFocusChangeListener = FocusScaleListener(scale, this)
    }

    fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun dpToPx(value: Int): Int = dp(value)

    // --- pairing and account ---

    fun isPaired(): Boolean = !getSharedPreferences("tv_prefs", 0).getString("tv_auth_token", null).isNullOrBlank()

    /** Connect, menu and VPN-app controls are available once the TV holds a session. */
    fun isVpnOn(): Boolean = isPaired()

    fun attached(): Boolean = isPaired()

    fun showRetry(task: TvActionTask) {
        val builder = d2.c(this)
        (builder.g as f.d_2).d = "Не получилось"
        (builder.g as f.d_2).f = vpnStatus.text
        builder.c("Повторить") { _, _ -> runOnUi(task) }
        builder.b("Отмена", null)
        activeDialog = builder.d()
    }

    // --- connection ---

    fun isRequestCurrent(id: Long): Boolean = connectAttempt.get() == id

    /** Connects after the gates: paired (0), paid (1), apps chosen (2). */
    fun connect(serverId: String?) {
        when {
            !isPaired() -> TvActionTask(this, 0)()
            AuthHelper.needsPayment() -> TvActionTask(this, 1)()
            else -> startVpn(serverId)
        }
    }

    fun startVpn(serverId: String?) {
        connectAttempt.incrementAndGet()
        connecting.set(true)
        showStatus("Подключаю…")
        refreshMainUi()
    }

    fun stopVpn() {
        connectAttempt.incrementAndGet()
        connecting.set(false)
        refreshMainUi()
    }

    // --- payment ---

    /** Payment dialog with a QR of the account's pay page; force replaces a dialog already shown. */
    fun showPayment(url: String, force: Boolean) {
        if (!force && activeDialog?.isShowing == true) return
        thread(name = "tv-pay-qr", block = TvUiActions(this, AuthHelper.getAccountUrl(url), 6))
    }

    fun openPayPage(url: String, force: Boolean) = showPayment(url, force)

    fun openSubscription(url: String?, force: Boolean) = showPayment(url ?: AuthHelper.payUrl, force)

    companion object {
        var activeDialog: f.h_2? = null

        /** Base of the pairing API, on the app's API host. */
        @JvmStatic
        fun apiBaseUrl(ctx: Context): String = AuthHelper.buildApiUrl("/api/pair")

        @JvmStatic
        fun serverBase(ctx: Context): String = apiBaseUrl(ctx)

        /** POSTs JSON and returns the reply body, or null when the server can't be reached. */
        @JvmStatic
        fun postJson(ctx: Context, url: String, body: String): String? = try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            null
        }

        @JvmStatic
        fun sendRequest(ctx: Context, url: String, body: String): String? = postJson(ctx, url, body)

        /** Stores the TV session from the pairing reply. */
        @JvmStatic
        fun saveAuth(act: TvMainActivity, login: String, token: String, json: JSONObject) {
            act.getSharedPreferences("tv_prefs", 0).edit().putString("tv_auth_token", token)
                .putString("tv_auth_payload", json.toString()).putString("acct_login", login).apply()
        }

        @JvmStatic
        fun saveAccount(act: TvMainActivity, login: String, token: String, json: JSONObject) = saveAuth(act, login, token, json)

        /** Subscription end in Unix seconds (0 or less = unlimited) for the account panel. */
        @JvmStatic
        fun saveSubscription(subUntil: Long, act: TvMainActivity, login: String) {
            act.getSharedPreferences("tv_prefs", 0).edit().putLong("acct_sub", subUntil).putString("acct_login", login).apply()
        }

        @JvmStatic
        fun applyAccountState(expiryTs: Long, act: TvMainActivity, login: String) = saveSubscription(expiryTs, act, login)

        @JvmStatic
        fun applyPlan(plan: Long, act: TvMainActivity, accountId: String) = saveSubscription(plan, act, accountId)

        /** QR code of [text] as a bitmap. */
        @JvmStatic
        fun loadIcon(act: TvMainActivity, text: String): Bitmap {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
            val scale = 8
            val bmp = Bitmap.createBitmap(matrix.width * scale, matrix.height * scale, Bitmap.Config.ARGB_8888)
            for (x in 0 until bmp.width) for (y in 0 until bmp.height) {
                bmp.setPixel(x, y, if (matrix.get(x / scale, y / scale)) Color.BLACK else Color.WHITE)
            }
            return bmp
        }

        /** Adds package → label for each launcher entry, leaving out this app. */
        @JvmStatic
        fun collectAppLabels(act: TvMainActivity, labels: LinkedHashMap<String, String>, pm: PackageManager, list: List<ResolveInfo>) {
            for (ri in list) {
                val pkg = ri.activityInfo?.packageName ?: continue
                if (pkg == act.packageName || labels.containsKey(pkg)) continue
                labels[pkg] = runCatching { ri.loadLabel(pm).toString() }.getOrElse { pkg }
            }
        }
    }
}

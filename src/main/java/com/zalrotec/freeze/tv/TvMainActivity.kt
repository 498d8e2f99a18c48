package com.zalrotec.freeze.tv

import com.zalrotec.freeze.remote.WhitelistAutoRefresh
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.net.CrashReporter
import app.tv.ui.DialogDismissListener
import app.tv.ui.FocusScaleListener
import app.tv.ui.LaunchIntentClickListener
import app.tv.ui.RemoveShortcutLongClickListener
import app.tv.ui.StartVpnTask
import app.tv.ui.StatusToastHandler
import app.tv.ui.TvDialogClickListener
import app.tv.ui.UpdateCheckTask
import app.tv.ui.TvActionTask
import app.tv.ui.TvMenuClickListener
import app.tv.ui.TvUiActions
import app.tv.ui.VpnAppPicker
import app.tv.ui.VpnStartTask
import app.vpn.AuthHelper
import app.vpn.MediaDirectPolicy
import app.vpn.RouteManager
import app.vpn.VpnState
import app.vpn.UpdateChecker
import app.vpn.WorkerTask
import com.zalrotec.freeze.BuildConfig
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zalrotec.vpn369tv.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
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
    /** Update download progress dialog. */
    var pendingDialog: f.h_2? = null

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
    val restartPending = AtomicBoolean(false)
    var switchCounter = 0L
    /** Id of the current connect attempt; a newer attempt or a stop makes older ids stale. */
    private val connectAttempt = AtomicLong()
    @Volatile var vlessUri: String? = null
    var lastUri by this::vlessUri
    /** Server of the attempt in flight (null: the chosen one, or Auto). */
    private var pendingServer: String? = null
    var pendingVpnRequestId = 0L
    val vpnPermissionLauncher = PermissionLauncher()
    /** Thread of the connect in flight. */
    @Volatile var instance: Thread? = null
    /** Route epoch of the core the last connect started. */
    @Volatile var engineHandle = 0L
    var serversRequestId = 0L
    var menuOpenCount = 0
    private var quickLaunchRow: ViewGroup? = null
    val appPicker = lazy { TvActionTask(this, 25)() as VpnAppPicker }
    val abiSupported = lazy { TvActionTask(this, 22)() as Boolean }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)
        AuthHelper.init(this)
        WhitelistAutoRefresh.install(application)
        contentRoot = findViewById<View>(R.id.contentRoot)
        scrollView = findViewById(R.id.scrollView)
        serverStatus = requireViewById(R.id.serverStatus)
        vpnStatus = requireViewById(R.id.vpnStatus)
        accountView = findViewById(R.id.accountView)
        pairPanel = findViewById<View>(R.id.pairPanel)
        pairCode = requireViewById(R.id.pairCode)
        qrPanel = findViewById<View>(R.id.qrPanel)
        qrCaption = findViewById<View>(R.id.qrCaption)
        qrImage = requireViewById(R.id.qrImage)
        pairFooter = findViewById<View>(R.id.pairFooter)
        loginPanel = findViewById<View>(R.id.loginPanel)
        hintView = findViewById<View>(R.id.hintView)
        quickLaunchRow = findViewById(R.id.quickLaunchRow)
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
        refreshQuickLaunch()
        vlessUri = getSharedPreferences("antiblock", 0).getString("vless_uri", null)
        serverStatus.text = currentServerName()
        // A connect step marker left over means the last start died while connecting: show where, send the crash log, skip the auto-connect.
        val crashedStep = File(filesDir, "tv_connect_attempt.txt").takeIf { it.isFile }?.readText()
        if (crashedStep != null) {
            TvUiActions(this, crashedStep, 2)()
            thread(name = "tv-crash-log") { TvUiActions(this, crashedStep, 1)(); File(filesDir, "tv_connect_attempt.txt").delete() }
        }
        if (isPaired()) {
            TvActionTask(this, 17)()
            thread(name = "tv-account") { TvActionTask(this, 13)() }
            if (crashedStep == null) connect(null)
        } else {
            TvActionTask(this, 18)()
            TvActionTask(this, 19)()
        }
        checkForUpdates(1)
        registerReceiver(stateReceiver, IntentFilter("com.zalrotec.freeze.antiblock.STATE"), RECEIVER_NOT_EXPORTED)
    }

    /** The VPN service's state broadcasts: the buttons follow the tunnel. */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = refreshMainUi()
    }

    override fun onDestroy() {
        unregisterReceiver(stateReceiver)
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

    fun setStatusTitle(text: String) = showServerStatus(text)

    fun setStatusText(text: String) = showStatus(text)

    fun statusPrefix(): String = currentServerName()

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

    fun isCurrentAttempt(id: Long): Boolean = isRequestCurrent(id)

    /** Ends the attempt [id] if it is still the current one; it ended without a crash, so its step marker goes. */
    fun finishAttempt(id: Long) {
        if (!isRequestCurrent(id)) {
            if (!connecting.get()) File(filesDir, "tv_connect_attempt.txt").delete()
            return
        }
        markConnected()
        refreshMainUi()
    }

    /** The connect did not crash: its step marker goes. */
    fun markConnected() {
        connecting.set(false)
        File(filesDir, "tv_connect_attempt.txt").delete()
    }

    fun onVpnConnected() {
        refreshMainUi()
        askBatteryExemption()
    }

    /** Once, after the first connect: the system should not stop the VPN to save battery. */
    private fun askBatteryExemption() {
        val power = getSystemService(PowerManager::class.java)
        val prefs = getSharedPreferences("tv_prefs", 0)
        if (power?.isIgnoringBatteryOptimizations(packageName) != false || prefs.getBoolean("battery_asked", false) || alertShowing) return
        prefs.edit().putBoolean("battery_asked", true).apply()
        val builder = d2.c(this)
        (builder.g as f.d_2).d = "Работа в фоне"
        (builder.g as f.d_2).f = "Чтобы система не отключала VPN для экономии энергии, разрешите приложению работать без ограничений."
        builder.c("Разрешить", TvDialogClickListener(this, 0))
        builder.b("Не сейчас", null)
        val dialog = builder.a()
        dialog.setOnDismissListener(DialogDismissListener(this, dialog, 0))
        dialog.show()
        alertDialog = dialog
        alertShowing = true
    }

    fun isCurrent(id: Long): Boolean = isRequestCurrent(id)

    /** A failed or refused step of the attempt [id]: it ends without a tunnel. */
    fun clearPending(id: Long) = finishAttempt(id)

    fun abortConnection(id: Long) = finishAttempt(id)

    fun endConnectAttempt(id: Long) = finishAttempt(id)

    fun resetUi() = runOnUi { refreshMainUi() }

    /** Marks a connect step (a native crash leaves the last one in tv_connect_attempt.txt). */
    fun logLine(step: String) = CrashReporter.logStep(this, step)

    fun updateStatus(text: String) = showServerStatus(text)

    fun currentStatus(): String = currentServerName()

    fun showMessage(text: String) = showStatus(text)

    fun onVpnPrepared() = showStatus("Запускаю VPN…")

    /** Connects after the gates: paired (0), paid (1), apps chosen (2). */
    fun connect(serverId: String?) {
        when {
            !isPaired() -> TvActionTask(this, 0)()
            AuthHelper.needsPayment() -> TvActionTask(this, 1)()
            RouteManager.selectedPackages(this).isEmpty() -> TvActionTask(this, 2)()
            else -> startVpn(serverId)
        }
    }

    /** A new connect attempt: VPN consent first (VpnStartTask), then [startVpn] with its id. */
    fun startVpn(serverId: String?) {
        val id = connectAttempt.incrementAndGet()
        pendingServer = serverId
        connecting.set(true)
        showServerStatus(currentServerName() + " • подключение…")
        refreshMainUi()
        VpnStartTask(this, id, true)()
    }

    /** Runs the connect of attempt [requestId] on its own thread (StartVpnTask). */
    fun startVpn(requestId: Long) {
        if (!isRequestCurrent(requestId)) return
        val directOnly = getSharedPreferences("tv_prefs", 0).getBoolean("media_direct_selected_v1", false)
        instance = thread(name = "tv-vpn-start") { StartVpnTask(pendingServer, directOnly, this, requestId)() }
    }

    fun stopVpn() {
        connectAttempt.incrementAndGet()
        connecting.set(false)
        instance?.interrupt()
        runCatching { VpnState.prepareStop() }
        RouteManager.requestStop(this, "legacy", "user")
        showStatus("VPN отключён")
        refreshMainUi()
    }

    /** VPN consent: launch() shows the system dialog; the answer comes to onActivityResult. */
    inner class PermissionLauncher {
        fun launch(intent: Intent) = startActivityForResult(intent, REQUEST_VPN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN) return
        if (resultCode == RESULT_OK) startVpn(pendingVpnRequestId)
        else {
            abortConnection(pendingVpnRequestId)
            showStatus("Нет разрешения на VPN")
        }
    }

    fun stopConnection() = stopVpn()

    /** Next connect goes out in MediaDirect mode (YouTube/Discord without the VPS). */
    fun enableMediaDirect() {
        getSharedPreferences("tv_prefs", 0).edit().putBoolean("media_direct_selected_v1", true).apply()
    }

    // --- update ---

    /** Mode 0 reports every outcome in a dialog; other modes speak only when an update is there. */
    fun checkForUpdates(mode: Int = 0) {
        if (!updateCheckRunning.compareAndSet(false, true)) return
        refreshUpdateHint()
        thread(name = "tv-update-check", block = UpdateCheckTask(this, WeakReference(this), applicationContext, mode))
    }

    fun refreshUpdateHint() = runOnUi { TvActionTask(this, 14)() }

    fun canInstallUpdates(): Boolean = BuildConfig.SELF_UPDATE

    /** The update button: installs a downloaded APK, else checks for a new version. */
    fun handleExtraButton() {
        if (UpdateChecker.cachedApkFile() != null) UpdateChecker.installDownloaded(this, StatusToastHandler(this, 1))
        else checkForUpdates(0)
    }

    fun downloadUpdate() {
        if (!updateRunning.compareAndSet(false, true)) return
        val builder = d2.c(this)
        (builder.g as f.d_2).d = "Обновление"
        (builder.g as f.d_2).f = "Скачиваю обновление…"
        val dialog = builder.d()
        pendingDialog = dialog
        refreshUpdateHint()
        thread(name = "tv-update-download") { WorkerTask(applicationContext, WeakReference(this), WeakReference(dialog), this, 4)() }
    }

    /** Update dialog state after a download step. */
    fun refreshState() = refreshUpdateHint()

    fun canProceed(): Boolean = isForeground()

    // --- diagnostics ---

    fun prepareDiagnostics() {
        CrashReporter.debugEnabled = true
    }

    // --- quick launch ---

    /** Saved quick-launch tiles as (label, package). */
    fun quickLaunchApps(): List<Pair<String, String>> {
        val arr = JSONArray(getSharedPreferences("tv_prefs", 0).getString("quick_launch_v1", "[]"))
        return (0 until arr.length()).map { arr.getJSONArray(it).let { e -> Pair(e.getString(0), e.getString(1)) } }
    }

    fun savedApps() = quickLaunchApps()

    fun saveQuickLaunchApps(apps: List<Pair<String, String>>) {
        val arr = JSONArray()
        apps.forEach { arr.put(JSONArray().put(it.first).put(it.second)) }
        getSharedPreferences("tv_prefs", 0).edit().putString("quick_launch_v1", arr.toString()).apply()
    }

    fun saveApps(apps: List<Pair<String, String>>) = saveQuickLaunchApps(apps)

    /** Tiles: installed presets, then saved apps (long press removes them), then the add button. */
    fun refreshQuickLaunch() {
        val row = quickLaunchRow ?: return
        val add = row.getChildAt(row.childCount - 1)
        row.removeAllViews()
        val tiles = presets.mapNotNull { (label, pkgs) -> pkgs.firstOrNull { launchIntent(it) != null }?.let { Triple(label, it, false) } } +
            quickLaunchApps().map { Triple(it.first, it.second, true) }
        for ((label, pkg, removable) in tiles) {
            val intent = launchIntent(pkg) ?: continue
            val tile = Button(this)
            tile.text = label
            tile.setOnClickListener(LaunchIntentClickListener(tile, this, intent, label))
            if (removable) tile.setOnLongClickListener(RemoveShortcutLongClickListener(this, pkg, label))
            applyFocusScale(tile, 1.06f)
            row.addView(tile)
        }
        row.addView(add)
    }

    fun refreshAppList() = refreshQuickLaunch()

    private fun launchIntent(pkg: String) = packageManager.getLeanbackLaunchIntentForPackage(pkg) ?: packageManager.getLaunchIntentForPackage(pkg)

    // --- payment ---

    /** Payment dialog with a QR of the account's pay page; force replaces a dialog already shown. */
    fun showPayment(url: String, force: Boolean) {
        if (!force && activeDialog?.isShowing == true) return
        thread(name = "tv-pay-qr", block = TvUiActions(this, AuthHelper.getAccountUrl(url), 6))
    }

    fun openPayPage(url: String, force: Boolean) = showPayment(url, force)

    fun openSubscription(url: String?, force: Boolean) = showPayment(url ?: AuthHelper.payUrl, force)

    companion object {
        private const val REQUEST_VPN = 9910
        var activeDialog: f.h_2? = null

        @JvmStatic
        fun isServerUnavailable(id: String): Boolean = AuthHelper.isRouteUnavailable(id)

        /** Records the started core of attempt [stamp]; false when a newer attempt replaced it. */
        @JvmStatic
        fun onEngineStarted(act: TvMainActivity, stamp: Long, handle: Long): Boolean {
            if (!act.isCurrent(stamp)) return false
            act.engineHandle = handle
            return true
        }

        /** Device, ABI and core library lines for the connect step log. */
        @JvmStatic
        fun buildDiagnostics(act: TvMainActivity): String =
            "${Build.MANUFACTURER} ${Build.MODEL} | ABI ${Build.SUPPORTED_ABIS.joinToString(",")} | libgojni: ${act.abiSupported.value}"

        /** Built-in quick-launch tiles: label and the packages that may provide it. */
        val presets: List<Pair<String, Collection<String>>> = listOf(Pair("YouTube", MediaDirectPolicy.youtubePackages))

        val tunnelUp: Boolean get() = AntiblockVpnService.tunnelUp

        @JvmStatic
        fun isVpnRunning(): Boolean = AntiblockVpnService.isRunning

        val updateCheckRunning = AtomicBoolean(false)
        val updateChecking get() = updateCheckRunning
        val updateRunning = AtomicBoolean(false)
        val updateDownloading get() = updateRunning
        /** Download progress text. */
        @Volatile var progressText = ""
        var updateProgress by this::progressText
        var updateProgressText by this::progressText
        /** Outcome of the last download. */
        @Volatile var updateStatus = ""
        var updateStatusText by this::updateStatus
        @Volatile var availableUpdateDate = ""
        /** Date of the update offered in the open dialog. */
        var pendingUpdate: String? = null

        /** Offers the newer version; "Скачать" downloads it. */
        @JvmStatic
        fun showUpdateAvailable(act: TvMainActivity, date: String) {
            if (!act.canShowDialogs()) return
            pendingUpdate = date
            val builder = d2.c(act)
            (builder.g as f.d_2).d = "Доступно обновление"
            (builder.g as f.d_2).f = "Новая версия от $date. Скачать и установить?"
            builder.c("Скачать", TvDialogClickListener(act, 1))
            builder.b("Позже", null)
            builder.d()
        }

        /** Last connect step and crash report, for the crash log sent to the server. */
        @JvmStatic
        fun buildLogTail(act: TvMainActivity): String = listOf(
            File(act.filesDir, "tv_connect_attempt.txt"),
            File(act.getExternalFilesDir(null) ?: act.filesDir, "tv_crash.txt"),
        ).filter { it.isFile }.joinToString("\n\n") { "--- ${it.name} ---\n" + it.readText().takeLast(4000) }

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

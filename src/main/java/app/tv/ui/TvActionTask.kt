/*
 * Runs one main-screen TV action selected by caseId, mostly on TvMainActivity's views and VPN
 * state. Many cases re-enter this class through activity.runOnUi with another caseId, such as 15
 * for the VPN-apps button, 11 for the server button, 12 after device registration or 18 for the
 * pairing panel. Pairing relies on the activity's pairCounter, pairToken and pairRequested, which
 * case 19 resets and case 9 checks before starting a poll thread. Case 22 returns a Boolean, the
 * else branch returns a VpnAppPicker, and every other case returns Unit.
 */
package app.tv.ui

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import com.zalrotec.freeze.tv.TvMainActivity
import com.zalrotec.vpn369tv.R
import comparators.LabelComparator
import app.util.MainTask
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import app.vpn.AuthHelper
import app.vpn.DiagnosticReport
import app.vpn.MediaDirectPolicy
import app.vpn.RouteManager
import app.vpn.DiagResultDialog
import app.vpn.TvPairingLambda
import app.vpn.UpdateChecker
import app.vpn.VpnState
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Действия главного экрана ТВ; [caseId] выбирает, какое выполнить.
 * Возвращает [Unit], кроме проверки архитектуры (22) и создания окна выбора приложений VPN.
 */
class TvActionTask(
    val activity: TvMainActivity,
    val caseId: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (caseId) {
            // Shows the pairing panel (case 18) first, so the status points at a QR or code that
            // is on screen.
            0 -> { activity.runOnUi(TvActionTask(activity, 18)); activity.showStatus("Сначала привяжите ТВ по QR или коду") }
            1 -> { activity.showStatus("Подписка истекла — оплатите, чтобы продолжить"); activity.showPayment(AuthHelper.payUrl, true) }
            // The VPN-apps button (case 15) is refreshed before the picker loads its app list.
            2 -> { activity.showStatus("Выберите приложения для VPN — общий туннель отключён"); activity.runOnUi(TvActionTask(activity, 15)); activity.appPicker.value.loadApps() }
            3 -> activity.showStatus("Авто: останавливаю текущий маршрут для проверки…")
            4 -> activity.showStatus("Авто: измеряю HTTPS по выходам…")
            5 -> activity.showStatus("Авто отменено — сеть или VPN изменились")
            6 -> activity.showStatus("Авто: доступный выход не подтверждён")
            7 -> activity.showStatus("Не удалось дождаться завершения остановки предыдущего VPN")
            // Polls tunnelUp every 300 ms for at most 5 s, about 16 checks, and an interrupt ends
            // the wait early. The stopped flag stays false on timeout, and MainTask case 8
            // receives it after the device is registered again.
            8 -> { val stopped = Ref.BooleanRef(); runCatching { VpnState.reset() }; runCatching { RouteManager.stopTunnel(activity, "legacy", "unspecified") }; run { val deadline = System.currentTimeMillis() + 5_000L; while (System.currentTimeMillis() < deadline) { try { Thread.sleep(300) } catch (e: InterruptedException) { break }; if (!TvMainActivity.tunnelUp) { stopped.element = true; break } } }; runCatching { AuthHelper.registerDevice(activity) }; activity.runOnUi(MainTask(activity, 8, stopped)) }
            // The counter is read under the pairCounter lock, and a poll starts only if no request
            // is pending, that value is still current and the VPN is off. pairRequested is set
            // before the thread starts, so a repeated call with the same token does not start a
            // second poller.
            9 -> run { val cur = synchronized(activity.pairCounter) { activity.pairCounter.counter }; if (!activity.pairRequested && activity.pairCounter.isCurrent(cur) && !activity.isVpnOn()) { activity.pairToken?.let { token -> val req = JSONObject().put("token", token).toString(); activity.pairRequested = true; thread(name = "tv-pair-poll", block = { TvPairingLambda(activity, req, cur, token, 1)() }) } } }
            // With the VPN off the connect button is hidden and cannot take focus. Otherwise the
            // label follows a fixed precedence: connecting gives cancel at 0.7 alpha, then a live
            // tunnel gives disconnect, else connect.
            10 -> { activity.runOnUi(TvActionTask(activity, 15)); run { val btn = activity.btnConnect ?: return@run; if (!activity.isVpnOn()) { btn.visibility = View.GONE; btn.isEnabled = false; btn.isClickable = false; btn.isFocusable = false; btn.isFocusableInTouchMode = false; return@run }; val connecting = activity.connecting.get(); btn.visibility = View.VISIBLE; btn.isEnabled = true; btn.isClickable = true; btn.isFocusable = true; btn.isFocusableInTouchMode = true; btn.alpha = if (connecting) 0.7f else 1f; btn.text = when { connecting -> "■  Отменить подключение"; TvMainActivity.tunnelUp -> "■  Отключить VPN"; else -> "▶  Подключить VPN" } } }
            // Visibility, enabled state and focusability all follow isVpnOn together, so a hidden
            // button cannot take D-pad focus.
            11 -> run { val btn = activity.btnServer ?: return@run; val on = activity.isVpnOn(); btn.visibility = if (on) View.VISIBLE else View.GONE; btn.isEnabled = on; btn.isClickable = on; btn.isFocusable = on; btn.isFocusableInTouchMode = on; btn.alpha = if (on) 1f else 0.4f }
            // Only when logged in: applies the stored expiry and login, closes a visible account
            // view and then shows the payment screen if payment is needed.
            12 -> { if (AuthHelper.isLoggedIn) { val login = AuthHelper.login; TvMainActivity.applyAccountState(AuthHelper.expiryDateTs, activity, login); activity.accountView?.let { if (it.visibility == View.VISIBLE) activity.hideAccountView() }; if (AuthHelper.needsPayment(AuthHelper)) { activity.showStatus("Подписка истекла — оплатите, чтобы продолжить"); activity.showPayment(AuthHelper.payUrl, false) } } }
            13 -> { runCatching { AuthHelper.registerDevice(activity) }; activity.runOnUi(TvActionTask(activity, 12)) }
            // Label precedence is downloading, then checking, then a cached APK, then the default.
            // A blank progress string falls back to a fixed text, and the button stays disabled
            // during either operation.
            14 -> run { if (activity.btnUpdate == null) return@run; val checking = TvMainActivity.updateChecking.get(); val downloading = TvMainActivity.updateDownloading.get(); activity.btnUpdate?.apply { isEnabled = !checking && !downloading; text = when { downloading -> TvMainActivity.updateProgress.ifBlank { "Скачиваю обновление…" }; checking -> "Проверяю обновление…"; UpdateChecker.cachedApkFile() != null -> "Установить скачанное обновление"; else -> "Обновление" } } }
            15 -> run { val btn = activity.btnVpnApps ?: return@run; val on = activity.isVpnOn(); btn.visibility = if (on) View.VISIBLE else View.GONE; btn.isEnabled = on; btn.isFocusable = on; btn.text = "Приложения VPN (" + RouteManager.selectedPackages(activity).size + ")" }
            // Leanback launcher activities are collected first, then ordinary launcher ones, into
            // one insertion-ordered map. Its entries are flipped to (value, key) pairs before
            // sorting.
            16 -> { val pm = activity.packageManager; val tvIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER); val tvApps = pm.queryIntentActivities(tvIntent, 0); val mobIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); val mobApps = pm.queryIntentActivities(mobIntent, 0); val label = LinkedHashMap<String, String>(); TvMainActivity.collectAppLabels(activity, label, pm, tvApps); TvMainActivity.collectAppLabels(activity, label, pm, mobApps); val sortedList = label.entries.map { Pair(it.value, it.key) }.sortedWith(LabelComparator(7)); activity.runOnUi(MainTask(sortedList, 10, activity)) }
            // Expiry and now are in seconds. For example, 90000 s left shows "1 дн" and 7200 s
            // shows "2 ч", while an expiry of 0 or less means unlimited. Focus moves only if the
            // account panel was not already visible, to the connect button when it is shown and
            // focusable, or else to btnInfo.
            17 -> { val wasPanel = activity.accountView?.visibility == View.VISIBLE; activity.refreshMainUi(); activity.pairPanel?.visibility = View.GONE; activity.pairFooter?.visibility = View.GONE; val prefs = activity.getSharedPreferences("tv_prefs", 0); val login = prefs.getString("acct_login", "") ?: ""; val expiry = prefs.getLong("acct_sub", 0L); val sb = StringBuilder().append("Аккаунт: ").append(if (login.isNotEmpty()) login else "—").append("\n").append("Подписка: "); if (AuthHelper.isAdmin()) sb.append("Безлимит ♾ (admin)") else { val now = System.currentTimeMillis() / 1000L; val admin = AuthHelper.isAdmin(); val locale = Locale.getDefault(); val zone = TimeZone.getDefault(); sb.append(if (admin) "Безлимит ♾ (admin)" else if (expiry <= 0L) "Безлимит ♾" else if (expiry <= now) "истекла" else { val left = expiry - now; val leftText = when { left >= 86400L -> "${left / 86400L} дн"; left >= 3600L -> "${left / 3600L} ч"; left >= 60L -> "${left / 60L} мин"; else -> "меньше минуты" }; val format: DateFormat = SimpleDateFormat("dd.MM.yyyy", locale); format.timeZone = zone; "до ${format.format(Date(expiry * 1000L))} ($leftText)" }) }; val accountText = sb.toString(); activity.accountView?.text = accountText; activity.accountView?.visibility = View.VISIBLE; activity.loginPanel?.visibility = View.GONE; activity.findViewById<View>(R.id.autoRegHint)?.visibility = View.GONE; activity.runOnUi(TvActionTask(activity, 11)); if (!wasPanel) { activity.focusMainButton(); activity.btnConnect?.let { btn -> val target = if (btn.visibility == View.VISIBLE && btn.isFocusable) btn else activity.findViewById<Button>(R.id.btnInfo); target?.post(FocusRequestRunnable(activity, target)) } } }
            // alreadyPairing is read before the login panel is made visible, so the hint is posted
            // only on the first switch into pairing.
            18 -> { val alreadyPairing = activity.loginPanel?.visibility == View.VISIBLE; activity.pairPanel?.visibility = View.VISIBLE; activity.pairFooter?.visibility = View.VISIBLE; activity.accountView?.visibility = View.GONE; activity.hintView?.visibility = View.GONE; activity.loginPanel?.visibility = View.VISIBLE; activity.findViewById<View>(R.id.autoRegHint)?.visibility = View.VISIBLE; activity.runOnUi(TvActionTask(activity, 11)); activity.refreshMainUi(); if (!alreadyPairing) activity.loginPanel?.post(ConfigHintRunnable(activity, 1)) }
            // The counter is incremented under the lock only while pairCounter is active, and null
            // skips the request. Clearing the token and the pending flag lets case 9 start polling
            // again once the new code arrives.
            19 -> run { if (activity.isVpnOn()) return@run; val cnt = synchronized(activity.pairCounter) { if (!activity.pairCounter.active) null else ++activity.pairCounter.counter }; cnt?.let { last -> activity.pairRequested = false; activity.pairToken = null; activity.showStatus("Получаю код подключения…"); thread(name = "tv-pair-new", block = { ConnectionCheckTask(activity, last, 4)() }) } }
            20 -> { if (AuthHelper.needsPayment(AuthHelper)) { val url = AuthHelper.payUrl; activity.showPayment(url, false) } }
            21 -> { runCatching { AuthHelper.registerDevice(activity) }; activity.runOnUi(TvActionTask(activity, 20)) }
            // Reports whether libgojni.so is among the files in the native library directory. An
            // unreadable directory gives an empty list, and any exception leaves the result false.
            22 -> { var result = false; runCatching { val libDir = File(activity.applicationInfo.nativeLibraryDir); val libs = libDir.listFiles()?.map { it.name } ?: emptyList(); val ok = libs.contains("libgojni.so"); if (!ok) Log.w("TV369", "isSupportedArch: libgojni.so нет в $libDir; есть: $libs"); result = ok }.onFailure { Log.e("TV369", "isSupportedArch failed", it) }; return result }
            // A failed report becomes (false, error text), so the result dialog is always shown.
            23 -> run { val steps = runCatching { DiagnosticReport.buildAndUploadReport(activity, StatusToastHandler(activity, 2)) }.getOrElse { Pair(false, "Ошибка: ${it.javaClass.simpleName}: ${it.message}") }; activity.runOnUi(DiagResultDialog(activity, steps.second, steps.first)) }
            // While connecting, or with no apps selected and the tunnel up, the VPN is stopped.
            // Otherwise a live tunnel either restarts with MediaDirect when only direct services
            // are selected, stops when other apps are selected in MediaDirect mode, or restarts
            // the selected apps. With the tunnel down nothing starts.
            24 -> { activity.runOnUi(TvActionTask(activity, 15)); val empty = RouteManager.selectedPackages(activity).isEmpty(); if (!activity.connecting.get() && (!empty || !TvMainActivity.tunnelUp)) { if (TvMainActivity.tunnelUp) { if (VpnState.isMediaDirect()) { val directOnly = MediaDirectPolicy.isOnlyDirectServices(RouteManager.selectedPackages(activity)); if (directOnly) { activity.enableMediaDirect(); activity.startVpn(null) } else { activity.stopVpn(); activity.showStatus("MediaDirect отключён: выберите только YouTube/Discord или обычный сервер") } } else RouteManager.restartApps(activity) } } else activity.stopVpn(); if (empty) activity.showStatus("Выберите приложения для VPN"); activity.refreshMainUi() }
            else -> return VpnAppPicker(activity, TvActionTask(activity, 24))
        }
        // Reached by every case except 22 and the else branch, which return from inside the when.
        return Unit
    }
}

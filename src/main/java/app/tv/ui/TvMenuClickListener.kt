/*
 * Drives the buttons of the TV main screen, with one instance per button. The action code fixed at
 * construction picks the branch that onClick runs. Most branches work directly on the activity or
 * show a dialog on the calling thread. Actions 5 and 6 move their work to background threads.
 * Action 6 first sets shared activity state: a progress flag, a stopped pairing poller and a
 * cleared pair code.
 */
package app.tv.ui

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import app.vpn.AuthHelper
import app.vpn.routing.TvButtonTask
import com.zalrotec.freeze.remote.PaymentWebActivity
import com.zalrotec.freeze.tv.TvMainActivity
import kotlin.concurrent.thread

class TvMenuClickListener(private val activity: TvMainActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            // Action 0 starts loading the app list for the app picker.
            0 -> activity.appPicker.value.loadApps()
            1 -> {
                // Checks run in a fixed order: pairing, then payment, then an attempt in progress
                // or a running VPN, and only then a new start. For example, a paired TV with no
                // payment due and connecting set to true gets stopVpn.
                if (!activity.isPaired()) {
                    Toast.makeText(activity, "Сначала привяжите ТВ по QR или коду", Toast.LENGTH_LONG).show()
                } else if (AuthHelper.needsPayment()) {
                    activity.openPayPage(AuthHelper.payUrl, true)
                } else if (activity.connecting.get()) {
                    activity.stopVpn()
                } else if (TvMainActivity.isVpnRunning()) {
                    activity.stopVpn()
                } else {
                    // A start happens only when the TV is paired, no payment is needed, nothing is
                    // connecting and the VPN is not running.
                    activity.startVpn(null)
                }
            }
            2 -> {
                // Falls back to "?" if the list is null. For example, ["arm64-v8a", "armeabi-v7a"]
                // becomes "arm64-v8a, armeabi-v7a".
                val abis = Build.SUPPORTED_ABIS?.joinToString(", ") ?: "?"
                val peerOk = activity.abiSupported.value
                // Only the text of the architecture line depends on abiSupported.
                val peerLine = if (peerOk) "поддерживается ✓" else "НЕ поддерживается ✗ (нужны библиотеки под неё)"
                val text =
                    "Как подключить ТВ — два способа на выбор:\n\n" +
                    "① С телефона:\n   Приложение SampleShield → «Android TV»\n" +
                    "   → скан QR или ввод кода с экрана\n\n" +
                    "② С компьютера или телефона, без приложения:\n" +
                    "   Зайди в личный кабинет vpn.example/account\n" +
                    "   → введи код, который показан на экране ТВ\n\n" +
                    "Полезные ссылки (открой на телефоне):\n" +
                    "• Личный кабинет (ввод кода): vpn.example/account\n" +
                    "• Установка и настройка: vpn.example/setup.html\n" +
                    "• Скачать APK для ТВ: vpn.example/tv\n" +
                    "• Telegram: t.me/sampleshield\n\n" +
                    "── Диагностика ──\n" +
                    "Кнопка ниже «Полная диагностика → VPS» собирает полный отчёт\n" +
                    "(Service/Xray/DNS/маршруты, секреты скрыты) и заливает на сервер\n" +
                    "отдельным файлом от телефона:\n" +
                    "  https://vpn.example:8443/latest-android-tv-diag.txt\n" +
                    "Также: https://vpn.example/latest-android-tv-diag.txt\n\n" +
                    "── Устройство ──\n" +
                    "Модель: ${Build.MODEL}\nАрхитектура: $peerLine\nABIs: $abis\n" +
                    "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
                    "Сборка: TV-EXPLICIT-APPS-PICKER-V1|TV-SUB-REMAINING-HOURS-V1|20260812-TV-LEAK-SPEED-V1|TV-AUTOREG-V1|TV-PERF-V1|TV-INAPP-PAY-V1|TV-SUB-REFRESH-V1|TV-FOCUS-FIX-V1|TV-EXPIRY-GATE-V1|TV-FAST-VERIFY-V1|TV-PAIR-OWNER-V1|TV-PROFILE-CACHE-V1|APK-TV-RU-DIRECT-V1|TV-SOCKS-VERIFY-V1|APK-TV-IPV4-ONLY-V1|APK-TV-DIAG-UPLOAD-V1|APK-TV-DIAG-FOCUSED-V1|APK-TV-PHYSICAL-TLS-V1|TV-LAYERED-SOCKS-TLS-HTTP-V1|TV-ADMIN-SUB-BYPASS-V1|TV-DIAG-FOCUSED-V1|TV-COLD-STOP-RACE-V1|TV-AUTO-EXIT-HTTPS-SERIAL-V1|TV-EXIT-HEALTH-V4|TV-VPS3-BAN-FALLBACK-V2|TV-SOCKS-EGRESS-YT-V1|TV-ORPHAN-PROBE-STOP-V1|TV-HTTPS-EGRESS-STATUS-V1|TV-VPS3-BAN-FALLBACK-V2|TV-LIVE-SOCKS-WAIT-V1|TV-ORPHAN-PROBE-STOP-V1|TV-NO-MUX-V1|TV-WARP-JNI-V1|TV-PAIR-POST-V1|TV-MANUAL-CATALOG-V1"
                val builder = d2.c(activity)
                // d = title, f = message, k/l = neutral button text and listener
                val params = builder.g as f.d_2
                params.d = "SampleShield — помощь"
                params.f = text
                params.k = "📋 Полная диагностика → VPS"
                // The extra button of the help dialog goes to TvDialogClickListener with action 3.
                params.l = TvDialogClickListener(activity, 3)
                builder.c("Закрыть", null)
                builder.d()
            }
            3 -> activity.handleExtraButton()
            4 -> {
                // The count goes up on every menu open, before the dialog is built.
                activity.menuOpenCount++
                val builder = d2.c(activity)
                // d = title, o = items, q = item click listener
                val params = builder.g as f.d_2
                // The title reads the current server name each time, so it follows a server change
                // on the next open.
                params.d = "Меню — сервер: ${activity.currentServerName()}"
                val opts = arrayOf("🌍 Выбрать сервер", "🔄 Переподключиться", "⤓ Скачать последнюю версию", "🚪 Отвязать ТВ (выйти)",
                    "▶ MediaDirect · YouTube / Discord без VPS")
                params.o = opts
                // A chosen menu entry goes to TvDialogClickListener with action 2. Keep the order
                // of opts in line with wherever that chosen position is read.
                params.q = TvDialogClickListener(activity, 2)
                builder.b("Отмена", null)
                builder.d()
            }
            5 -> {
                android.widget.Toast.makeText(activity, "Загружаю список приложений…", android.widget.Toast.LENGTH_SHORT).show()
                // Loading runs on a named background thread, after the toast has been shown on the
                // calling thread.
                thread(name = "tv-app-picker", block = { TvActionTask(activity, 16)() })
            }
            6 -> {
                // The flag stops a second click from starting a second registration while one is
                // already running.
                if (!activity.autoRegInProgress) {
                    activity.autoRegInProgress = true
                    // Pairing polling stops and the old pair code is cleared before the new
                    // account is made.
                    activity.pairingPoller.stop()
                    activity.pairCodeReady = false
                    activity.pairCode.text = null
                    val btn = activity.autoRegButton
                    // The old button text is read before it is changed and passed to TvButtonTask.
                    // The button is disabled, and that is null-safe if there is no button.
                    val oldText = btn?.text
                    btn?.isEnabled = false
                    btn?.text = "Создаю аккаунт…"
                    activity.setStatus("Создаю аккаунт…")
                    thread(name = "tv-autoreg", block = TvButtonTask(activity, btn, oldText, 11))
                }
            }
            else -> try {
                // Any action code outside 0 to 6 opens the payment screen in pay mode. If starting
                // it throws an Exception, the click is silently ignored.
                val intent = Intent(activity, PaymentWebActivity::class.java)
                intent.putExtra("mode", "pay")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (_: Exception) {}
        }
    }
}

/*
 * Runs one screen action chosen by a mode code, with detail as the text each case uses. Modes 0
 * and 2 show a dialog about the VPN core failing to load and about a crash in the previous launch.
 * Modes 3 and 4 put detail into the server and VPN status views. Modes 1 and 5 post a crash log to
 * the server's /crashlog endpoint as a JSON object with a single "log" field. Mode 6 loads an icon
 * for a payment dialog action, and any other mode shows detail as a status.
 */
package app.tv.ui

import android.os.Build
import android.util.Log
import com.zalrotec.freeze.tv.TvMainActivity
import org.json.JSONObject

/** Действия с экраном ТВ, выбираемые по коду режима. */
class TvUiActions(
    val activity: TvMainActivity,
    val detail: String,
    val mode: Int
) : (() -> Unit) {
    override fun invoke() {
        when (mode) {
            0 -> {
                // VPN-ядро не загрузилось под архитектуру устройства.
                val builder = d2.c(activity)
                val params = builder.g as f.d_2
                params.d = "Ядро не запускается"
                params.f = "Не удалось загрузить VPN-ядро (libv2ray) под архитектуру этого ТВ.\n\n" +
                        "ТВ (${Build.MODEL}): $detail\n\n" +
                        "Скорее всего установлен APK не под эту архитектуру. " +
                        "Нужен APK, собранный с ABI этого устройства (флейвор tv " +
                        "собирается под armeabi-v7a), либо universal-сборка.\n\n" +
                        "Интерфейс и привязку по коду/QR можно проверять и так."
                builder.c("Понятно", null)
                builder.d()
                // Besides the dialog, the status line repeats the hint with detail in it.
                activity.showStatus("Ядро не грузится под $detail — проверь, тот ли APK")
            }

            1 -> {
                // Краш-отчёт с данными устройства и последней меткой уходит на сервер;
                // ошибки отправки глушатся.
                runCatching {
                    // The report holds the device model, the Android release and API level, the
                    // supported ABIs joined by commas, detail as the last marker, and then the log
                    // tail from buildLogTail.
                    val log = buildString {
                        append("=== ТВ УПАЛ ПРИ ПОДКЛЮЧЕНИИ ===\n")
                        append("${Build.MODEL} | Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
                        // SUPPORTED_ABIS is read with a safe call, so a null array would print as
                        // "null" in the text.
                        append("ABI: ${Build.SUPPORTED_ABIS?.joinToString(",")}\n\n")
                        append("ПОСЛЕДНЯЯ МЕТКА (= место падения):\n$detail\n\n")
                        append(TvMainActivity.buildLogTail(activity))
                    }
                    val crashLogUrl  = "${TvMainActivity.apiBaseUrl(activity)}/crashlog"
                    val crashLogBody = JSONObject().put("log", log).toString()
                    TvMainActivity.postJson(activity, crashLogUrl , crashLogBody)
                    // This line is logged only when postJson returns without throwing; a throw
                    // anywhere above skips it.
                    Log.i("TV369", "краш-отчёт отправлен на сервер")
                }
            }

            2 -> {
                // Сообщение о падении прошлого запуска на шаге из [detail].
                val builder = d2.c(activity)
                val params = builder.g as f.d_2
                params.d = "Прошлый запуск упал при подключении"
                params.f = "VPN не запущен — авто-подключение отключено на этот раз, чтобы приложение можно было открыть.\n\n" +
                        "Упало на шаге:\n$detail\n\n" +
                        "Это нативный сбой (Java-лог его не ловит). Шаг выше и есть место падения.\n\n" +
                        "Отчёт отправлен на сервер — фоткать не нужно.\n" +
                        "Забрать: curl https://service.example/api/pair/crashlog"
                builder.c("Понятно", null)
                builder.d()
            }

            3 -> {
                // Android allows views to be changed only on the main thread, so modes 3 and 4
                // need this action to run there.
                activity.serverStatus.setText(detail)
            }

            4 -> {
                activity.vpnStatus.setText(detail)
            }

            5 -> {
                // Отправка готового текста отчёта; ошибки отправки глушатся.
                runCatching {
                    val crashLogUrl = "${TvMainActivity.apiBaseUrl(activity)}/crashlog"
                    // Unlike mode 1, detail is sent as it is, with no device data or log tail
                    // added.
                    val crashLogBody = JSONObject().put("log", detail).toString()
                    TvMainActivity.postJson(activity, crashLogUrl, crashLogBody)
                }
            }

            6 -> {
                // Ошибка загрузки даёт icon = null.
                val icon = runCatching { TvMainActivity.loadIcon(activity, detail) }.getOrNull()
                // The payment dialog action is posted even when icon is null.
                activity.runOnUi(TvPaymentDialogAction(activity, icon, detail))
            }

            else -> {
                activity.showStatus(detail)
            }
        }
    }
}

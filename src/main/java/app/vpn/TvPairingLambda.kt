/*
 * Runs one of three background jobs chosen by mode: 0 uploads a diagnostic report with retries, 1
 * polls pairing status, and any other mode applies a pairing-code reply to the TV screen. The same
 * fields hold different things per mode: owner is the context or activity, payload the report
 * bytes, poll body or JSON reply, stamp a deadline or session generation, and extra a progress
 * callback or token. Modes 1 and 2 check the activity's pairing generation, and mode 1 also checks
 * the token, so replies from a superseded session never reach the screen.
 */
package app.vpn

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import app.tv.ui.ActivationCallback
import app.tv.ui.TvActionTask
import app.tv.ui.TvBackgroundTask
import com.zalrotec.freeze.tv.TvMainActivity
import org.json.JSONObject
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

internal class TvPairingLambda(
    private val owner: Context,
    private val payload: Any?,
    private val stamp: Long,
    private val extra: Serializable?,
    private val mode: Int
) : () -> Any? {
    /**
     * Builds the mode-2 job: the code reply becomes payload, the session value becomes stamp and
     * the token becomes extra.
     */
    constructor(
        activity: TvMainActivity, myDeadline: Long, code: JSONObject?, token: String?
    ) : this(activity, code, myDeadline, token, 2)

    override operator fun invoke(): Any? { return when (mode) {
        0 -> {
            // Загрузка одного файла в Object Storage с ретраями. Ключ перезаписываемый (latest).
            val context = owner
            // In this mode stamp is a SystemClock.elapsedRealtime deadline and extra is a
            // GroupingMapper called with progress text.
            val body = payload as ByteArray
            val deadline = stamp
            val ui = extra as GroupingMapper
            var first: UploadResult
            // Ключи загрузчика подставляются при сборке; в этой сборке они пустые.
            val hasKeys = "".trim().isNotBlank() && "".trim().isNotBlank()
            if (!hasKeys) first = UploadResult(
                -1, "Object Storage: ключи wl-uploader не настроены при сборке", "", false
            ) else if (body.isEmpty()) first = UploadResult(-1, "Object Storage: пустой отчёт", "", false)
            else if (body.size > 12 * 1024 * 1024) {
                // Reports over 12 MiB (12,582,912 bytes) are refused without a request; a 13 MiB
                // body reports 413 with the size shown as 13.0.
                first = UploadResult(
                    413, "Object Storage: отчёт слишком большой (%.1f МБ)".format(
                        Locale.US, body.size / (1024.0 * 1024.0)
                    )
                )
            } else {
                // This result is returned as is if the loop never runs, for example when the
                // deadline has already passed.
                first = UploadResult(-1, "Object Storage: нет попытки", "", false)
                val objectKey = "diag/phone-latest.txt"
                var attempt = 0
                // At most three attempts; elapsedRealtime is used so wall-clock changes do not
                // move the deadline.
                while (attempt < 3 && SystemClock.elapsedRealtime() < deadline) {
                    if (attempt > 0) {
                        // The pause is 1.5 s before the second attempt and 4 s before the third.
                        val pauseMs = when (attempt) {
                            1 -> 1_500L
                            2 -> 4_000L
                            else -> 8_000L
                        }
                        // Before the third attempt the pause is 4,000 ms, so more than 4,500 ms
                        // must remain or the loop stops with the previous result.
                        val remain = deadline - SystemClock.elapsedRealtime()
                        // Не ждём, если после паузы не останется времени на попытку.
                        if (remain <= pauseMs + 500L) break
                        try {
                            Thread.sleep(pauseMs)
                        } catch (ie: InterruptedException) {
                            // Restores the interrupt flag for the caller and gives up on further
                            // attempts.
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                    // The pause may have used up the remaining time.
                    if (SystemClock.elapsedRealtime() >= deadline) break
                    val cap = minOf(
                        deadline, SystemClock.elapsedRealtime() + 20_000L
                    ) // одна попытка — не дольше 20 с
                    // Errors from the progress callback are swallowed so they cannot stop the
                    // upload.
                    try {
                        ui("• Object Storage ${attempt + 1}/3")
                    } catch (e: Throwable) {
                    }
                    // first is overwritten on each attempt, so after the loop it holds the last
                    // attempt's result.
                    first = AntiblockUtils.uploadObject(objectKey, body, cap, context)
                    val code = first.code
                    if (first.ok) {
                        // По желанию — заархивировать ту же копию с уникальным ключом
                        // (diag/phone-<ts>-<id>.txt, не перезаписывает latest) и добавить его ссылку в
                        // текст статуса. Сбой архива не валит загрузку; срок тот же, что и у latest.
                        var archiveNote = ""
                        // Archiving is off by default, and a failure to read the preference also
                        // counts as off.
                        val archiveOn = try {
                            context.getSharedPreferences("wl_diag_upload_v1", Context.MODE_PRIVATE)
                                .getBoolean("archive_timestamped_v1", false)
                        } catch (e: Exception) {
                            false
                        }
                        // The archive upload needs more than 2 s left and is bounded by the
                        // overall deadline, not by the 20 s cap.
                        if (archiveOn && deadline - SystemClock.elapsedRealtime() > 2_000L) {
                            var deviceId =
                                runCatching { Settings.Secure.getString(context.contentResolver, "android_id") }
                                    .getOrNull()?.trim()
                                    .orEmpty()
                            if (deviceId.isBlank()) deviceId = "unknown"
                            // The device id keeps only letters, digits and dashes, up to 16
                            // characters, and falls back to "unknown" when nothing usable is left.
                            deviceId = deviceId.filter { it.isLetterOrDigit() || it == '-' }.take(16)
                            if (deviceId.isBlank()) deviceId = "unknown"
                            val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                            val archiveKey = "diag/phone-$ts-$deviceId.txt"
                            val arch =
                                AntiblockUtils.uploadObject(archiveKey, body, deadline, context)
                            // An archive failure only drops the link from the status text.
                            if (arch.ok) {
                                archiveNote = "\nархив: ${AntiblockUtils.buildObjectUrl(arch.key)}"
                            }
                        }
                        // Запоминаем ключ и время последней успешной загрузки.
                        if (objectKey.isNotBlank()) {
                            try {
                                // apply() writes asynchronously, and any error here is ignored so
                                // it cannot turn a finished upload into a failure.
                                context.getSharedPreferences("wl_diag_upload_v1", Context.MODE_PRIVATE).edit()
                                    .putString("last_key_v1", objectKey)
                                    .putLong("last_at_v1", System.currentTimeMillis()).apply()
                            } catch (e: Exception) {
                            }
                        }
                        // The status text carries the key, its URL, the optional archive link and,
                        // only after a retry, the attempt number such as "попытка 2/3".
                        val tag = "Object Storage: $objectKey\n${AntiblockUtils.buildObjectUrl(objectKey)}$archiveNote${if (attempt == 0) "" else "\nпопытка ${attempt + 1}/3"}"
                        return UploadResult(code, tag, objectKey, true)
                    }
                    // Повторяем только 408/429/5xx и ошибки без кода (-1), кроме ошибок ключей,
                    // пустого или слишком большого отчёта; остальные коды не повторяем.
                    val transient = when {
                        // A failure on the third attempt (attempt index 2) is never retried.
                        attempt >= 2 -> false
                        code == 408 || code == 429 || code in 500..599 -> true
                        code == -1 -> {
                            // The match runs on the lowercased message text, so rewording those
                            // messages changes which errors are retried.
                            val msg = first.message.lowercase(Locale.ROOT)
                            !msg.contains("ключ") && !msg.contains("пуст") && !msg.contains("больш")
                        }

                        else -> false
                    }
                    if (!transient) break
                    attempt++
                }
                return first
            }
            // Reached only for the early refusals; the retry path returns from inside the branch
            // above.
            first
        }

        1 -> {
            // Here extra is the pairing token, stamp the session generation and payload the body
            // sent to /poll.
            val myDeadline = extra as String
            val code = stamp
            val activity = owner as TvMainActivity
            // The session is checked before the wait, after it and after each reply, so a session
            // that ends during the 2 s sleep or the request stops the loop without touching the
            // screen.
            while (pairingSessionActive(code, activity, myDeadline)) {
                try {
                    Thread.sleep(2_000L)
                } catch (ie: InterruptedException) {
                    // An interrupt ends the polling.
                    break
                }
                if (!pairingSessionActive(code, activity, myDeadline)) break
                val polled =
                    TvMainActivity.sendRequest(activity, TvMainActivity.serverBase(activity) + "/poll", payload as String)
                        ?: continue // нет ответа → продолжаем опрос
                // Ответ старой/новой сессии не должен попасть в экран текущей.
                if (!pairingSessionActive(code, activity, myDeadline)) break
                val obj =
                    runCatching { JSONObject(polled) }.getOrNull() ?: continue // кривой JSON → ретраим
                // optString gives "" for a missing status; only "ready" and "expired" end the loop
                // and hand the reply to ActivationCallback via runOnUi, while any other status
                // keeps polling.
                when (val status = obj.optString("status")) {
                    "ready", "expired" -> {
                        activity.runOnUi(ActivationCallback(activity, status, obj, code, myDeadline)); break
                    }
                }
            }
            Unit
        }

        else -> {
            val activity = owner as TvMainActivity
            val myDeadline = stamp
            // Ответы устаревшей сессии не применяем.
            if (activity.pairingGeneration.isCurrent(myDeadline)) {
                if (!activity.attached()) {
                    // payload is the code reply, or null when none arrived.
                    val data = payload as JSONObject?
                    val pairCode = data?.optString("code", "") ?: ""
                    val pairToken = data?.optString("token", "") ?: ""
                    // Missing fields become "" through the fallbacks, so a null reply, ok false or
                    // a blank code or token all lead to the error branch.
                    if (data != null && data.optBoolean("ok") && pairCode.isNotBlank() && pairToken.isNotBlank()) {
                        activity.pairingToken = pairToken
                        // The code is shown with a space between characters, so "4821" appears as
                        // "4 8 2 1".
                        activity.pairCode.setText("" + pairCode.toCharArray().toList()
                            .joinToString(" "))
                        val url = "https://tv.example:8443/pair?code=" + pairCode
                        // TvBackgroundTask with mode 0 gets the URL and token and runs on its own
                        // thread, so this path does not wait for it.
                        thread(name = "tv-qr", block = TvBackgroundTask(activity, url, pairToken, 0))
                        activity.showStatus("Ожидание подключения…")
                        activity.runOnUi(TvActionTask(activity, 9))
                    } else {
                        val err =
                            if ((extra as String?) == null) "Нет связи с сервером — проверьте интернет" else "Ошибка получения кода"
                        activity.showStatus(err)
                    }
                }
            }
            Unit
        }
    } }

    /**
     * The token is compared with ==, so a null token matches only a null pairingToken.
     */
    companion object {
        // Опрос идёт, пока активна та же сессия спаривания с тем же токеном.
        @JvmStatic
        fun pairingSessionActive(session: Long, activity: TvMainActivity, token: String?): Boolean =
            activity.pairingActive && activity.pairingGeneration.isCurrent(session) && activity.pairingToken == token
    }
}

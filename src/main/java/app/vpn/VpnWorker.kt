/*
 * A parameterless function object whose five untyped slots are cast according to variant, so every
 * construction must place arguments in the order its branch casts them, or a ClassCastException
 * follows. Variant 0 waits a configurable grace period and then calls
 * TelegramNovpsProbe.releaseRace. Variant 1 pumps an input stream through two ciphers into a
 * socket until stopped or at end of stream. Variant 2 rate-limits and caches a check of whether a
 * network is unsuitable, and any other variant applies a TV registration result to the activity.
 * Only variant 2 returns a Boolean; all others return Unit.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.widget.Button
import app.tv.ui.TvActionTask
import com.zalrotec.freeze.tv.TvMainActivity
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Общая фоновая задача; ветку выбирает [variant]:
 *  0 — пауза tg_file_dc_grace_v1 и запуск TelegramNovpsProbe.releaseRace;
 *  1 — перекачка из входного потока в сокет через шифр;
 *  2 — проверка, что сеть непригодна (не Wi-Fi/Ethernet, VPN или без проверенного интернета);
 *  иначе — обработка результата авторегистрации на TV.
 */
class VpnWorker(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val variant: Int,
) : () -> Any {

    /**
     * Passes lastCheckAt second and unusable third, matching the casts in branch 2, and fixes the
     * variant to 2.
     */
    constructor(
        lock: Any?,
        unusable: Ref.BooleanRef,
        lastCheckAt: Ref.LongRef,
        manager: ConnectivityManager,
        network: Network,
    ) : this(lock, lastCheckAt, unusable, manager, network, 2)

    override fun invoke(): Any {
        // Starts as true, so a network counts as unusable unless its capabilities prove otherwise,
        // and an interrupted thread gets true.
        var result = true
        when (variant) {
            0 -> {
                try {
                    // The grace period is the stored value clamped to 0..10000 ms, or 800 ms if no
                    // preferences or key exist; a stored 15000 sleeps 10000 and a stored -5 sleeps
                    // 0.
                    val preferences = NovpsRemotePack.getPrefs(TelegramNovpsProbe.context)
                    Thread.sleep(
                        if (preferences != null && preferences.contains("tg_file_dc_grace_v1"))
                            preferences.getLong("tg_file_dc_grace_v1", 800L).coerceIn(0L, 10000L)
                        else 800L
                    )
                } catch (e: InterruptedException) {
                    // An interrupt during the wait returns without releasing the race.
                    return Unit
                }
                // The slots must hold, in order, the lock object, latch, boolean ref, object ref
                // and atomic reference that releaseRace expects.
                TelegramNovpsProbe.releaseRace(
                    first as Any,
                    second as CountDownLatch,
                    third as Ref.BooleanRef,
                    fourth as Ref.ObjectRef<Any?>,
                    fifth as AtomicReference<Any?>,
                )
                return Unit
            }
            1 -> {
                val stop = second as AtomicBoolean
                val socket = first as Socket
                // A 128 KiB buffer, so one write carries at most 131072 bytes.
                val buffer = ByteArray(131072)
                try {
                    val outputStream: OutputStream = socket.getOutputStream()
                    while (!stop.get()) {
                        // The read blocks, so the stop flag is only seen between reads; a return
                        // of 0 or less, such as -1 at end of stream, ends the loop.
                        val read = (third as InputStream).read(buffer)
                        if (read <= 0) break
                        val cipherPair = fourth as CryptoContext
                        val transformer = fifth as AesCtrCipher
                        // кусок сначала преобразуется, затем шифруется
                        val chunk = buffer.copyOf(read)
                        val transformed = transformer.transform(chunk)
                        // A null tgEnc throws here and, like any I/O error, is caught silently,
                        // which ends the pump.
                        val encrypted = cipherPair.tgEnc!!.transform(transformed)
                        outputStream.write(encrypted)
                        outputStream.flush()
                    }
                } catch (e: Exception) {
                } finally {
                    // Setting the shared flag on any exit tells others polling it to stop.
                    // Shutting down only the output lets the peer see end of stream while the
                    // socket's input side stays open.
                    stop.set(true)
                    try {
                        socket.shutdownOutput()
                    } catch (e: Exception) {
                    }
                }
                return Unit
            }
            2 -> {
                // An interrupted thread skips the check entirely and gets the initial true.
                if (!Thread.currentThread().isInterrupted) {
                    val unusable = third as Ref.BooleanRef
                    val lastCheckAt = second as Ref.LongRef
                    val manager = fourth as ConnectivityManager
                    val network = fifth as Network
                    // All callers sharing the lock see one consistent cached verdict and
                    // timestamp.
                    synchronized(first as Any) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        // Once marked unusable, the network stays unusable; no later call
                        // re-checks it.
                        if (!unusable.element) {
                            val last = lastCheckAt.element
                            // не чаще раза в 100 мс
                            if (last < 0L || elapsedRealtime - last >= 100L) {
                                lastCheckAt.element = elapsedRealtime
                                var capabilities: NetworkCapabilities? = null
                                try {
                                    // A failing lookup leaves capabilities null, which marks the
                                    // network unusable.
                                    capabilities = manager.getNetworkCapabilities(network)
                                } catch (e: Exception) {
                                }
                                // A network is usable only over Wi-Fi or Ethernet, not a VPN, and
                                // with both internet and validated capabilities.
                                if (capabilities != null &&
                                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) &&
                                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                                ) {
                                    result = false
                                }
                                unusable.element = result
                            }
                        }
                        // Returns the cached verdict even when the check was skipped by the
                        // interval.
                        result = unusable.element
                    }
                }
                return result
            }
            else -> {
                val activity = first as TvMainActivity
                // Clears the registering flag first, so the user can start another attempt
                // whatever the outcome.
                activity.registering = false
                val button = second as Button?
                if (button != null) {
                    button.isEnabled = true
                }
                if (button != null) {
                    // The third slot supplies the button label; when it is null, a fixed default
                    // text is used.
                    button.text = (third as CharSequence?)
                        ?: "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f"
                }
                val registerResult = fourth as LoginResult
                if (registerResult.ok) {
                    try {
                        // A failure to save the account is swallowed, so the plan, link and UI
                        // updates below still run.
                        TvMainActivity.saveAccount(activity, AuthHelper.login, AuthHelper.token, JSONObject())
                    } catch (e: Throwable) {
                    }
                    TvMainActivity.applyPlan(AuthHelper.expiryDateTs, activity, AuthHelper.login)
                    // The fifth slot is stored as the active link, in memory and under vless_uri
                    // in the antiblock preferences, only if ProxyLinkFilter accepts it.
                    if (ProxyLinkFilter.isUsableLink(fifth as String?)) {
                        val uri = fifth as String
                        activity.vlessUri = uri
                        activity.getSharedPreferences("antiblock", 0).edit().putString("vless_uri", uri).apply()
                    }
                    activity.refreshUi()
                    // When payment is needed, it shows a fixed notice and opens the subscription
                    // page; otherwise it shows a fixed success text and connects with no argument.
                    if (AuthHelper.needsPayment(AuthHelper)) {
                        activity.showStatus("\u041f\u0440\u043e\u0431\u043d\u044b\u0439 \u043f\u0435\u0440\u0438\u043e\u0434 \u0438\u0441\u0442\u0451\u043a")
                        activity.openSubscription(AuthHelper.payUrl, false)
                    } else {
                        activity.showStatus("\u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0441\u043e\u0437\u0434\u0430\u043d \u2014 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u044e\u0441\u044c\u2026")
                        activity.connect(null)
                    }
                } else {
                    // Shows the server error, or a fixed failure text when there is none.
                    activity.showStatus(
                        registerResult.error
                            ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442"
                    )
                    val error = registerResult.error
                    if (error != null) {
                        // Lower-cases with the root locale and matches several fixed substrings,
                        // including "account" and "expired"; any match opens the subscription page
                        // and returns before the retry logic.
                        val lower = error.lowercase(Locale.ROOT)
                        // ошибка про подписку/пробный период — сразу на оформление
                        if (lower.contains("\u043f\u043e\u0434\u043f\u0438\u0441\u043a") ||
                            lower.contains("\u043f\u0440\u043e\u0431\u043d") ||
                            lower.contains("\u043e\u0444\u043e\u0440\u043c") ||
                            lower.contains("account") || lower.contains("expired") ||
                            lower.contains("\u0438\u0441\u0442\u0435\u043a")
                        ) {
                            activity.openSubscription(registerResult.payUrl, false)
                            return Unit
                        }
                    }
                    // Without a matching message, the expired flag decides between a retry action,
                    // built as a TvActionTask with 19, and the subscription page.
                    if (!registerResult.expired) {
                        activity.showRetry(TvActionTask(activity, 19))
                    } else {
                        activity.openSubscription(registerResult.payUrl, false)
                    }
                }
                return Unit
            }
        }
    }
}

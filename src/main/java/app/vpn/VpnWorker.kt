package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import crypto.CipherHolder
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

/**
 * Общая фоновая задача; ветку выбирает [variant]:
 *  0 — пауза tg_file_dc_grace_v1 и запуск DcDialer.dial;
 *  1 — перекачка из входного потока в сокет через шифр;
 *  2 — проверка, что сеть непригодна (не Wi-Fi/Ethernet, VPN или без проверенного интернета);
 *  результат авторегистрации на TV обрабатывает AutoRegResult.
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
     * lastCheckAt goes to second and unusable to third, matching how variant 2 reads them.
     */
    constructor(
        lock: Any?,
        unusable: Ref.BooleanRef,
        lastCheckAt: Ref.LongRef,
        manager: ConnectivityManager,
        network: Network,
    ) : this(lock, lastCheckAt, unusable, manager, network, 2)

    /**
     * Variant 2 returns a Boolean (true = unusable). All other variants return Unit.
     */
    override fun invoke(): Any {
        var result = true
        when (variant) {
            0 -> {
                try {
                    val preferences = SettingsStore.prefs(DcDialer.context)
                    // Defaults to 800 ms. A stored value is clamped to 0..10000. Example: 25000
                    // becomes 10000 and -5 becomes 0.
                    Thread.sleep(
                        if (preferences != null && preferences.contains("tg_file_dc_grace_v1"))
                            preferences.getLong("tg_file_dc_grace_v1", 800L).coerceIn(0L, 10000L)
                        else 800L
                    )
                } catch (e: InterruptedException) {
                    // Interruption during the grace pause skips the dial.
                    return Unit
                }
                DcDialer.dial(
                    first,
                    second as CountDownLatch,
                    third as Ref.BooleanRef,
                    fourth as kotlin.jvm.internal.q_2,
                    fifth as AtomicReference<*>,
                )
                return Unit
            }
            1 -> {
                val stop = second as AtomicBoolean
                val socket = first as Socket
                val buffer = ByteArray(131072)
                try {
                    val outputStream: OutputStream = socket.getOutputStream()
                    while (!stop.get()) {
                        val read = (third as InputStream).read(buffer)
                        // -1 (end of stream) and 0 both end the pump.
                        if (read <= 0) break
                        val cipherPair = fourth as androidx.appcompat.widget.k3_2
                        val transformer = fifth as PacketTransformer
                        // кусок сначала преобразуется, затем шифруется
                        val chunk = buffer.copyOf(read)
                        val transformed = transformer.transform(chunk)
                        // Cipher.update can return null when a block cipher has not yet gathered a
                        // full block. That case writes nothing.
                        val encrypted = ((cipherPair.h as CipherHolder).cipher as Cipher).update(transformed)
                            ?: ByteArray(0)
                        outputStream.write(encrypted)
                        outputStream.flush()
                    }
                } catch (e: Exception) {
                } finally {
                    // Any exit, including a swallowed exception, raises the shared stop flag.
                    // shutdownOutput half-closes, so the peer sees end of stream.
                    stop.set(true)
                    try {
                        socket.shutdownOutput()
                    } catch (e: Exception) {
                    }
                }
                return Unit
            }
            else -> {
                // An interrupted thread skips the check and reports unusable.
                if (!Thread.currentThread().isInterrupted) {
                    val unusable = third as Ref.BooleanRef
                    val lastCheckAt = second as Ref.LongRef
                    val manager = fourth as ConnectivityManager
                    val network = fifth as Network
                    synchronized(first as Any) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        // Once unusable is true it stays true, and no further checks run.
                        if (!unusable.element) {
                            val last = lastCheckAt.element
                            // не чаще раза в 100 мс
                            if (last < 0L || elapsedRealtime - last >= 100L) {
                                lastCheckAt.element = elapsedRealtime
                                var capabilities: NetworkCapabilities? = null
                                try {
                                    // A failed lookup leaves capabilities null, which counts as
                                    // unusable.
                                    capabilities = manager.getNetworkCapabilities(network)
                                } catch (e: Exception) {
                                }
                                // Usable only for Wi-Fi or Ethernet, not VPN, with internet that
                                // the system has validated.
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
                        result = unusable.element
                    }
                }
                return result
            }
        }
    }
}

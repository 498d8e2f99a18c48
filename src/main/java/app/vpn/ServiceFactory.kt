/*
 * Builds values on demand by numeric id: each invoke creates a new object or reads a new clock
 * value, and the factory caches nothing. The companion binds each id to a named provider typed as
 * () -> Any?, so callers must cast to the type the matching branch returns. Anyone needing one
 * shared handler, executor or pattern has to call a provider once and keep the result.
 */
package app.vpn

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalrotec.freeze.remote.TunBridge
import com.belvetec.ang.service.TProxyService
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ServiceFactory(private val id: Int) : () -> Any? {
        /**
         * Ids 0, 8, 13 and 14 all give a Handler on the main looper; 4, 5 and 9 give true; any id
         * not listed uses the last branch.
         */
        override operator fun invoke(): Any? = when (id) {
            0 -> Handler(Looper.getMainLooper())
            // Matches a trailing run of '·'-separated parts such as duration pairs like "3 м / 10
            // м" or fixed Russian waiting phrases, so they can be cut from a status line; id 2 is
            // the same pattern without ignoring case.
            1 -> Regex("(?:\\s*·\\s*(?:\\d+\\s*[смh](?:\\s+\\d+\\s*[смh])?\\s*/\\s*\\d+\\s*[смh](?:\\s+\\d+\\s*[смh])?|ещё секунды…|ждать ещё[^·]+|обычно до[^·]+))+\\s*$", RegexOption.IGNORE_CASE)
            2 -> Regex("(?:\\s*·\\s*(?:\\d+\\s*[смh](?:\\s+\\d+\\s*[смh])?\\s*/\\s*\\d+\\s*[смh](?:\\s+\\d+\\s*[смh])?|ещё секунды…|ждать ещё[^·]+|обычно до[^·]+))+\\s*$")
            3 -> SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
            4 -> true
            5 -> true
            6 -> kotlin.Unit
            // Creates a new single-thread executor on every call.
            7 -> Executors.newSingleThreadExecutor(NamedThreadFactory(8))
            8 -> Handler(Looper.getMainLooper())
            9 -> true
            // Null when TunBridge.isTv is false; otherwise the TProxyService class, or null after
            // logging an error if loading it throws.
            10 -> if (!TunBridge.isTv) null else try { TProxyService::class.java } catch (t: Throwable) { Log.e("TunBridge", "IS_TV=true, но com.belvetec.ang.service.TProxyService не найден — TUN не поднимется", t); null }
            // Ids 11 and 15 both read the monotonic nanoTime clock in milliseconds, not wall time.
            11 -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
            12 -> Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(10))
            13 -> Handler(Looper.getMainLooper())
            14 -> Handler(Looper.getMainLooper())
            15 -> System.nanoTime() / 1_000_000L
            // Group 1 captures the status code, e.g. 404 from "HTTP/1.1 404".
            16 -> Regex("HTTP/\\d\\.\\d\\s+(\\d+)")
            // Multiline and case-insensitive; group 1 captures the value after an optional '#' and
            // an updated or last-modified key.
            17 -> Regex("(?im)^\\s*#?\\s*(?:updated|last-modified|last_modified|last updated)\\s*:\\s*(.+)$")
            // Matches ru as a separate token bounded by start, end, whitespace, underscore or
            // hyphen: "ru_list" matches, "rust" does not.
            18 -> Regex("(^|[\\s_\\-])ru([\\s_\\-]|$)")
            // Lowercase 64-character hex, the length of a hex SHA-256 digest.
            19 -> Regex("[a-f0-9]{64}")
            20 -> NetworkGroups(cacheLock.value)
            else -> fileNames.mapNotNull { f -> parseCidr(f) }
        }

        companion object {
            val mainHandler: () -> Any? = ServiceFactory(0)
            val ignoreCasePattern: () -> Any? = ServiceFactory(1)
            val etaPattern: () -> Any? = ServiceFactory(2)
            val dateFormat: () -> Any? = ServiceFactory(3)
            val enabledFlag: () -> Any? = ServiceFactory(4)
            val activeFlag: () -> Any? = ServiceFactory(5)
            val defaultConfig: () -> Any? = ServiceFactory(6)
            val singleThreadExecutor: () -> Any? = ServiceFactory(7)
            val workerHandler: () -> Any? = ServiceFactory(8)
            val readyFlag: () -> Any? = ServiceFactory(9)
            val tvProxyClass: () -> Any? = ServiceFactory(10)
            val nowMillis: () -> Any? = ServiceFactory(11)
            val scheduledExecutor: () -> Any? = ServiceFactory(12)
            val uiHandler: () -> Any? = ServiceFactory(13)
            val callbackHandler: () -> Any? = ServiceFactory(14)
            val monotonicMillis: () -> Any? = ServiceFactory(15)
            val httpStatusPattern: () -> Any? = ServiceFactory(16)
            val lastModifiedPattern: () -> Any? = ServiceFactory(17)
            val ruSuffixPattern: () -> Any? = ServiceFactory(18)
            val hashPattern: () -> Any? = ServiceFactory(19)
            val ubList: () -> Any? = ServiceFactory(20)
            val tbList: () -> Any? = ServiceFactory(21)
        }
    }

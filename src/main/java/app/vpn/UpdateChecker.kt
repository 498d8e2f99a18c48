/*
 * Checks for app updates, downloads them and hands them to the system installer. It uses an update
 * site with alternate mirror URLs and a public Yandex Disk share as a reserve. loadMeta and
 * checkRemoteBody read the share's metadata, store dates, sizes and APK identity in the
 * "update_checker" preferences, and decide availability against the known and dismissed markers.
 * downloadUpdate runs a bounded loop of at most five attempts that mixes site mirrors with the
 * Yandex Disk link, streams into a temporary file, verifies it with NetHelper and moves it to
 * updates/update.apk in the cache directory. installDownloaded then re-verifies that file through
 * findDownloadedApk and opens the installer from a resumed activity on the main thread. Atomic
 * flags prevent overlapping downloads and installer launches, and every request goes through
 * openFollowingRedirects, which can route over the local SOCKS proxy.
 */
package app.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import app.net.NetHelper
import app.route.NetworkAttemptSelector
import com.zalrotec.freeze.tv.TvMainActivity
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.math.min

object UpdateChecker {
    /**
     * Public key of the Yandex Disk share, URL-encoded into both cloud-api queries: the metadata
     * lookup in checkRemoteBody and the download-link lookup in resolveYandexHref.
     */
    private const val YANDEX_URL = "https://disk.yandex.ru/d/PUBLIC_SHARE_KEY"

    /**
     * Route hint passed to NetworkAttemptSelector.select on each mirror attempt. It is volatile
     * because another thread may replace it while a download runs, and null is passed through as
     * is.
     */
    @Volatile var routeSelector: RouteHint? = null
    /**
     * Last APK that passed verification, with the size and modification time it had at that
     * moment. It is read and written only under cacheLock, so cachedApkFile can drop it once the
     * file changes on disk.
     */
    @Volatile private var cachedApk: VerifiedApk? = null
    private val cacheLock = Any()
    /**
     * Base address of the update site. An empty value makes buildMirrorList return nothing and
     * makes shouldSwitchRoute choose the Yandex Disk route on every attempt.
     */
    const val SITE_URL = "https://updates.example/tv"
    /**
     * Set for the whole of downloadUpdate, so a second caller gets ALREADY_RUNNING instead of
     * starting a parallel download into the same temporary file.
     */
    private val checkRunning = AtomicBoolean(false)
    /**
     * Held while the installer intent is being opened, and for three more seconds after a
     * successful launch, so repeated clicks cannot start several installers.
     */
    private val installRunning = AtomicBoolean(false)
    /**
     * Lock, generation counter and last completed result, shared by all loadMeta calls.
     */
    private val metaCache = UpdateMetaCache()

    // Если поднят локальный SOCKS VPN, запросы обновления идут через него.
    private fun socksProxy(): Proxy? {
        try {
            // A port outside 1..65535, or any exception while reading VpnState, yields null, so
            // callers fall back to a direct or fallback connection.
            if (VpnState.socksRunning) {
                val p = VpnState.socksPort()
                if (p in 1..65535) {
                    return Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", p))
                }
            }
        } catch (_: Throwable) { }
        return null
    }

    /**
     * Snapshots the current network: the handle from AntiblockUtils' state, the system's active
     * network handle, whether that state was validated, VpnState's route generation, and whether
     * the SOCKS proxy is up with its port (-1 when down). Each lookup that throws becomes null, so
     * a snapshot can still be built. loadMeta uses its string form as a cache scope, and
     * downloadAndVerify hands it to the route selector.
     */
    private fun captureNetworkState(context: Context): CapturedNetworkScope {
        val state = try { AntiblockUtils.getNetworkState(context) } catch (_: Throwable) { null }
        val active = try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.activeNetwork?.networkHandle
        } catch (_: Throwable) { null }
        val proxyActive = socksProxy() != null
        return CapturedNetworkScope(
            state?.network?.networkHandle,
            active,
            state?.validated == true,
            VpnState.routeGeneration.get(),
            proxyActive,
            if (proxyActive) VpnState.socksPort() else -1,
        )
    }

    /**
     * Writes to both the in-app VPN log, with a "UPD: " prefix, and logcat. A failing VpnState log
     * does not stop the caller.
     */
    @JvmStatic fun logUpdate(message: String) {
        try { VpnState.appendLog("UPD: " + message) } catch (_: Throwable) { }
        Log.i("UpdateChecker", "UPD " + message)
    }

    /**
     * Returns the remembered APK only while it is still a regular file with the same length and
     * modification time as when it was verified; otherwise the entry is cleared and null is
     * returned. The contents are not re-verified here; findDownloadedApk does that.
     */
    fun cachedApkFile(): File? = synchronized(cacheLock) {
        val cached = cachedApk
        if (cached == null || !cached.file.isFile || cached.file.length() != cached.length || cached.file.lastModified() != cached.lastModified) {
            if (cached != null) cachedApk = null
            null
        } else cached.file
    }

    private fun cacheDownloadedApk(file: File) {
        // Records the size and modification time now, so any later rewrite of the file invalidates
        // the entry in cachedApkFile.
        synchronized(cacheLock) { cachedApk = VerifiedApk(file, file.length(), file.lastModified()) }
    }

    fun findDownloadedApk(context: Context): File? {
        // Even a remembered file is re-verified on each call. A failed check forgets and deletes
        // it, then returns null without looking at the fixed path below.
        cachedApkFile()?.let { cached ->
            return if (NetHelper.verifyApkUpdate(context, cached).valid) cached
            else { synchronized(cacheLock) { cachedApk = null }; try { cached.delete() } catch (_: Throwable) {}; null }
        }
        // Fallback after a restart or an invalidated cache: the fixed output path of
        // downloadAndVerify. Files under 1024 bytes are ignored without being deleted; larger ones
        // that fail verification are deleted.
        val file = File(File(context.cacheDir, "updates"), "update.apk")
        if (file.isFile && file.length() >= 1024) {
            if (NetHelper.verifyApkUpdate(context, file).valid) {
                cacheDownloadedApk(file)
                return file
            }
            try { file.delete() } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * Accepts the last fetched remote date as the known baseline, so isUpdateAvailable stops
     * offering that release, and clears any dismissal. It is called when the mirror serves the
     * installed version. It does nothing when no remote_date is stored, and it swallows preference
     * errors.
     */
    internal fun resetBaseline(context: Context) {
        try {
            val prefs = context.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
            val remote = prefs.getString("remote_date", "") ?: ""
            if (remote.isNotEmpty()) {
                prefs.edit()
                    .putString("known_modified", remote)
                    .putBoolean("remote_newer", false)
                    .remove("dismissed_date")
                    .remove("dismissed_sha256")
                    .apply()
                logUpdate("baseline обновлён по факту: $remote (без установки)")
            }
        } catch (_: Exception) {}
    }

    /**
     * Milliseconds left until the deadline, clamped to 1..maximum so the value can serve as a
     * socket timeout. For example, 500 ms left with maximum 8000 gives 500, and a passed deadline
     * gives 1 rather than 0, which URLConnection treats as an infinite timeout.
     */
    private fun remainingTimeout(deadline: Long, maximum: Int): Int =
        (deadline - SystemClock.elapsedRealtime()).coerceIn(1L, maximum.toLong()).toInt()

    /**
     * Per-attempt deadline: budgetMs from now, but never past the overall deadline. For example, 3
     * s left overall with an 8000 ms budget ends the attempt in 3 s.
     */
    private fun attemptDeadline(totalDeadline: Long, budgetMs: Long): Long =
        min(totalDeadline, SystemClock.elapsedRealtime() + budgetMs)

    /**
     * Opens target and follows up to six 3xx redirects by hand, so each hop gets fresh timeouts
     * bounded by deadlineMs and a scheme check. It returns the connection whose status is outside
     * 300..399, or the seventh 3xx response as is; callers check responseCode themselves and must
     * disconnect the result. With useSocks it goes through the local SOCKS proxy, otherwise
     * through NetHelper.openFallbackConnection.
     */
    internal fun openFollowingRedirects(
        target: String,
        connectMs: Int,
        readMs: Int,
        deadlineMs: Long,
        accept: String? = null,
        method: String = "GET",
        useSocks: Boolean = false,
        strict: Boolean = false,
    ): HttpURLConnection {
        val proxy = if (useSocks) socksProxy() else null

        // Строгий запрос без поднятого туннеля напрямую не уходит.
        if (strict && useSocks && proxy == null) throw ConnectException("VPN route unavailable")

        // The target first passes through the update.redirect rewrite in redirected; only the
        // first matching entry applies, and an unset property leaves the URL unchanged.
        var currentUrl = redirected(target)
        var redirects = 0
        var connection: HttpURLConnection? = null
        try {
            while (true) {
                val remaining = deadlineMs - SystemClock.elapsedRealtime()
                // The overall deadline is checked before each hop, so a chain of slow redirects
                // cannot run past it.
                if (remaining <= 0L) throw SocketTimeoutException("Update network operation deadline exceeded")
                // Both timeouts are capped by the time left and kept at 1 ms or more. For example,
                // connectMs 8000 with 2500 ms left gives 2500.
                val connectionTimeout = min(connectMs.toLong(), remaining).coerceAtLeast(1L).toInt()
                val readTimeout = min(readMs.toLong(), remaining).coerceAtLeast(1L).toInt()
                val requestUrl = URL(currentUrl)
                val opened = (if (proxy != null) requestUrl.openConnection(proxy)
                else NetHelper.openFallbackConnection(requestUrl, true)) as HttpURLConnection
                opened.requestMethod = method
                opened.connectTimeout = connectionTimeout
                opened.readTimeout = readTimeout
                // Redirects are followed by this loop rather than by HttpURLConnection, so the
                // scheme checks below apply to every hop.
                opened.instanceFollowRedirects = false
                opened.setRequestProperty("User-Agent", "369SeCuRe-Updater")
                accept?.let { opened.setRequestProperty("Accept", it) }
                // Caching is disabled on the connection and through headers, so every check sees
                // the current release.
                opened.useCaches = false
                opened.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                opened.setRequestProperty("Pragma", "no-cache")
                // For HTTPS, the extra socket factory from NetHelper is installed when it returns
                // one; otherwise the default factory stays.
                if (opened is HttpsURLConnection && opened.url.host.equals(requestUrl.host, true)) {
                    NetHelper.getExtraSocketFactory()?.let { opened.sslSocketFactory = it }
                }
                val location = try {
                    val code = opened.responseCode
                    // Reading responseCode performs the request. A non-redirect, or a redirect
                    // after six have been followed, is returned to the caller still open.
                    if (code !in 300..399 || redirects >= 6) return opened
                    // Each redirect's connection is closed as soon as its Location is read, so
                    // only the next hop stays open.
                    opened.getHeaderField("Location").also { opened.disconnect() }
                } catch (e: Exception) {
                    // Storing the failed connection lets the outer catch disconnect it before
                    // rethrowing.
                    connection = opened
                    throw e
                }
                if (location.isNullOrEmpty()) throw IOException("redirect without Location")
                val baseUrl = URL(currentUrl)
                val next = URL(baseUrl, location)
                val nextScheme = next.protocol.lowercase(Locale.US)
                if (nextScheme != "http" && nextScheme != "https") throw IOException("unsupported redirect scheme: $nextScheme")
                // Переход с HTTPS на HTTP запрещён.
                if (baseUrl.protocol.equals("https", true) && nextScheme != "https") {
                    throw IOException("unsafe HTTPS downgrade redirect")
                }
                // An http-to-https step is allowed. The new URL replaces currentUrl and counts
                // toward the limit of six.
                currentUrl = next.toString()
                redirects++
            }
        } catch (failure: Exception) {
            // Any failure, including the scheme checks above, closes a stored connection before
            // propagating. Redirect connections were already closed.
            try { connection?.disconnect() } catch (_: Exception) {}
            throw failure
        }
    }

    // The system property "update.redirect" ("https://host/=http://127.0.0.1:port/,...") points
    // the update site and the disk mirror at another server, such as a stand-in on this machine.
    private fun redirected(url: String): String = System.getProperty("update.redirect").orEmpty().split(',')
        .firstOrNull { it.contains('=') && url.startsWith(it.substringBefore('=')) }
        ?.let { it.substringAfter('=') + url.removePrefix(it.substringBefore('=')) } ?: url

    /**
     * Classifies a failure as worth another attempt: HTTP 408, 429 and 5xx, socket-level and
     * protocol errors, early end of stream and TLS failures. Other HTTP codes, JSON errors,
     * SecurityException and other IOExceptions return false. downloadAndVerify also treats any
     * HttpStatusException as retryable when mirrors exist.
     */
    private fun isRetryableError(e: Exception): Boolean = when (e) {
        is HttpStatusException ->
            e.httpCode == 408 || e.httpCode == 429 || e.httpCode in 500..599
        is java.net.SocketTimeoutException,
        is java.net.ConnectException,
        is java.net.UnknownHostException,
        is java.net.NoRouteToHostException,
        is java.net.SocketException,
        is java.net.ProtocolException,
        is java.io.EOFException -> true
        is SSLException -> true
        else -> false
    }

    /**
     * Decides whether an attempt goes through the SOCKS tunnel. A selector attempt decides by its
     * own viaTunnel. Otherwise the tunnel is used only when the proxy is up, the attempt is not on
     * the Yandex route, and the attempt number is odd and at least 3; for example, attempts 3 and
     * 5 use the tunnel while 1, 2 and 4 go direct.
     */
    private fun isBypassAllowed(
        attempt: Attempt?,
        proxyActive: Boolean,
        attemptNumber: Int,
        routePreference: Boolean,
    ): Boolean = attempt?.viaTunnel
        ?: (proxyActive && !routePreference && attemptNumber != 1 && attemptNumber != 2 && attemptNumber % 2 == 1)

    // Каждый следующий отказ сайта удлиняет паузу перед повторной попыткой.
    private fun recordSiteDown(prefs: SharedPreferences, reason: String) {
        // Strikes count consecutive site failures, capped at 9. The pause is 15 minutes after the
        // first, 1 hour after the second and 6 hours from the third on, stored as an absolute
        // wall-clock time in site_dead_until_ms.
        var strikes = prefs.getInt("site_dead_strikes", 0) + 1
        if (strikes > 9) strikes = 9
        var duration = when {
            strikes <= 1 -> 900_000L
            strikes == 2 -> 3_600_000L
            else -> 21_600_000L
        }
        if (duration > 86_400_000L) duration = 86_400_000L
        val until = System.currentTimeMillis() + duration
        prefs.edit().putLong("site_dead_until_ms", until).putInt("site_dead_strikes", strikes).apply()
        logUpdate("site DOWN (${reason.take(60)}) → резерв Я.Диск ${duration / 60000L}м, strikes=$strikes")
    }

    private fun markSiteUp(prefs: SharedPreferences) {
        // Writes only when a down mark exists, so repeated successes cost no preference writes. A
        // success resets the strike count to zero.
        if (prefs.getLong("site_dead_until_ms", 0L) == 0L) return
        prefs.edit().remove("site_dead_until_ms").putInt("site_dead_strikes", 0).apply()
        logUpdate("site UP → метка «сайт мёртв» снята")
    }

    private fun hostPathOf(mirrorUrl: String): String = try {
        val url = URL(mirrorUrl)
        val port = when {
            url.port > 0 -> ":" + url.port
            url.protocol == "https" -> ":443"
            else -> ""
        }
        url.host + port + url.path
    } catch (_: Exception) { "?" }

    /**
     * Records what the metadata says about the remote APK. identity_stamp ties the stored hash and
     * the remote_newer flag to this modified string, which isUpdateAvailable later compares.
     * remote_newer is removed first and written only when it can be decided: false when the
     * installed hash equals the remote one, or a versionCode comparison when both versions are
     * known. Otherwise it stays absent, so the date comparison decides.
     */
    private fun storeRemoteMetadata(
        context: Context, prefs: SharedPreferences,
        modifiedRaw: String, remoteLength: Long,
        identity: ApkIdentity?,
    ) {
        val editor = prefs.edit().putString("identity_stamp", modifiedRaw)
            .putString("remote_sha256", identity?.sha256)
            .remove("remote_newer")
        if (identity != null) {
            val sha = identity.sha256
            val code = identity.versionCode
            // prefs still holds the previous hash here because the editor has not been applied
            // yet, so this logs only when the verified identity changed.
            if (prefs.getString("remote_sha256", null) != sha) {
                logUpdate("20261124-APK-MIRROR-IDENTITY-V1: verified release metadata, versionCode=$code")
            }
            var installed = prefs.getString("installed_sha256", "") ?: ""
            // Без versionCode сверяем установленный APK по хэшу, если размер совпал.
            if (code == null && installed.isEmpty()) {
                val source = File(context.applicationInfo.sourceDir)
                // The installed APK is hashed only when its size equals the remote size, since a
                // different size cannot give the same SHA-256. The result is stored so later
                // checks skip the read.
                if (source.length() == remoteLength) {
                    installed = runCatching {
                        val digest = MessageDigest.getInstance("SHA-256")
                        source.inputStream().buffered().use { input ->
                            val buffer = ByteArray(65_536); while (true) {
                                val read = input.read(buffer); if (read < 0) break
                                digest.update(buffer, 0, read)
                            }
                        }
                        // Produces lowercase hex, which is compared case-insensitively with the
                        // remote hash below. A read failure yields an empty string, which matches
                        // no hash.
                        digest.digest().joinToString("") { "%02x".format(it) }
                    }.getOrDefault("")
                    if (installed.isNotEmpty()) editor.putString("installed_sha256", installed)
                }
            }
            // Falls back to the app_version stored by checkRemoteBody when the package lookup
            // fails.
            val installedVersion = runCatching {
                PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            }.getOrDefault(prefs.getLong("app_version", 0L))
            val remoteNewer = if (installed.equals(sha, ignoreCase = true)) false
            else if (code != null && installedVersion > 0L) code > installedVersion
            else null
            remoteNewer?.let { editor.putBoolean("remote_newer", it) }
        }
        editor.apply()
    }

    /**
     * Two stamps count as equal when the strings are identical, or when both parse and differ by
     * less than 2 seconds. For example, 1000 and 2500 match, while 1000 and 3000 do not. An empty
     * or unparseable side never matches unless the strings are identical.
     */
    private fun isSameTimestamp(a: String, b: String): Boolean {
        if (a == b) return true
        if (a.isEmpty() || b.isEmpty()) return false
        val left = parseTimestamp(a) ?: return false
        val right = parseTimestamp(b) ?: return false
        return Math.abs(left - right) < 2_000L
    }

    /**
     * Returns true when the attempt should use the Yandex Disk reserve. With mirrors, attempts 2
     * and 4 use the reserve and 1, 3 and 5 use the mirrors. Without mirrors, the reserve starts at
     * attempt 2 after a site failure, or at attempt 3 in any case.
     */
    private fun shouldSwitchRoute(
        attemptNumber: Int,
        siteAttemptCount: Int,
        hasMirror: Boolean,
    ): Boolean {
        if (SITE_URL.isEmpty()) return true
        if (hasMirror) return attemptNumber == 2 || attemptNumber == 4
        return siteAttemptCount > 0 && attemptNumber >= 2 || attemptNumber >= 3
    }

    private fun isMetaFresh(prefs: SharedPreferences): Boolean {
        // Metadata counts as fresh for 30 minutes after the last successful check; a stamp of 0
        // means there has never been one.
        val stamp = prefs.getLong("last_ok_meta_at", 0L)
        return stamp > 0L && System.currentTimeMillis() - stamp <= 1_800_000L
    }

    /**
     * Fills gaps in a fresh result from stored metadata, mainly when the network check failed. The
     * fresh date wins when present; otherwise remote_date is formatted, as epoch milliseconds when
     * it is numeric. With no date at all, the fresh result is returned unchanged. Cached
     * availability counts only while the metadata is fresh and is OR-ed with the fresh flag, so a
     * failed check within 30 minutes of a good one can still report an update.
     */
    private fun mergeCachedMeta(prefs: SharedPreferences, fresh: UpdateInfo): UpdateInfo {
        val cachedRemoteStamp = prefs.getString("remote_date", "")?.takeIf { it.isNotEmpty() }
        val known = prefs.getString("known_modified", "").orEmpty()
        val dismissed = prefs.getString("dismissed_date", "").orEmpty()

        var formatted = cachedRemoteStamp?.let { raw ->
            raw.toLongOrNull()?.let { formatEpochDate(it) } ?: formatRemoteDate(raw)
        }.orEmpty()
        val cachedLength = prefs.getLong("remote_length", -1L)
        val cachedAvailability = cachedRemoteStamp != null &&
            isUpdateAvailable(prefs, cachedRemoteStamp, known, dismissed) && isMetaFresh(prefs)

        if (!fresh.remoteDateFormatted.isBlank()) formatted = fresh.remoteDateFormatted
        if (formatted.isBlank()) return fresh
        if (fresh.error != null) {
            logUpdate(
                "мета из кэша (сеть недоступна): $formatted avail=$cachedAvailability " +
                    "trusted=${isMetaFresh(prefs)}"
            )
        }
        // The cached length is used only when the fresh length is negative and a cached length of
        // 0 or more exists. The error paths pass 0, so they keep 0.
        val length = if (fresh.remoteContentLength >= 0L || cachedLength < 0L) fresh.remoteContentLength else cachedLength
        return UpdateInfo(
            remoteContentLength = length,
            remoteDateFormatted = formatted,
            error = fresh.error,
            available = fresh.available || cachedAvailability,
        )
    }

    // Параллельные вызовы для той же области получают уже готовый результат.
    fun loadMeta(ctx: Context): UpdateInfo {
        // The scope key includes the network snapshot, so a change of network, validation, route
        // generation or proxy state produces a different key.
        val scopeKey: () -> String = { "metadata|${captureNetworkState(ctx)}" }
        val compute: () -> UpdateInfo = {
            val prefs = ctx.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            checkRemoteBody(
                ctx, prefs, PackageInfoCompat.getLongVersionCode(info),
                info.lastUpdateTime, System.currentTimeMillis(),
            )
        }
        val generation = metaCache.generation
        // Everything runs under the lock, so concurrent callers wait for one computation. A stored
        // result is reused only when its scope matches and its generation differs from the one
        // read before locking. Otherwise compute() performs a network check, and the result is
        // stored with the next generation.
        return synchronized(metaCache.lock) {
            val scope = scopeKey()
            val completed = metaCache.completed
            if (completed != null) SystemClock.elapsedRealtime()
            if (completed != null && completed.scope == scope && completed.generation != generation) {
                completed.result as UpdateInfo
            } else {
                val fresh = compute()
                val next = metaCache.generation + 1L
                // The third argument marks a result that has an error and no date to show, meaning
                // no usable metadata even from the cache.
                metaCache.completed = CompletedEvent(
                    scope, fresh, fresh.error != null && fresh.remoteDateFormatted.isBlank(),
                    SystemClock.elapsedRealtime(), next,
                )
                metaCache.generation = next
                fresh
            }
        }
    }

    /**
     * Entry point for a download, and only one may run at a time. Callback exceptions are
     * swallowed so a broken UI callback cannot abort the download. Any exception escaping
     * downloadAndVerify becomes FAILED, with the interrupt flag restored. The application context
     * is passed on so the work does not keep the caller's activity.
     */
    fun downloadUpdate(ctx: Context, cb: (String) -> Any?): InstallOutcome {
        if (!checkRunning.compareAndSet(false, true)) {
            try { cb("Загрузка обновления уже идёт") } catch (_: Throwable) {}
            return InstallOutcome.ALREADY_RUNNING
        }
        try { cb("Начинаю загрузку…") } catch (_: Throwable) {}
        return try {
            downloadAndVerify(ctx.applicationContext) { cb(it) }
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            Log.e("UpdateChecker", "Download contract failed: ${e.message}")
            try { cb("Ошибка: " + (e.message ?: "не удалось скачать обновление")) } catch (_: Throwable) {}
            InstallOutcome.FAILED
        } finally {
            // Released in finally, so a failed download does not block later ones.
            checkRunning.set(false)
        }
    }

    /**
     * Downloads with at most five attempts within a 240-second overall budget and returns
     * READY_TO_INSTALL only after the APK has been verified and placed at the output path. A
     * verified APK already on disk returns at once. A mirror serving the installed version gives
     * ALREADY_LATEST after the baseline is reset. Any other final error gives FAILED, and the
     * temporary file is deleted on each failure path.
     */
    private fun downloadAndVerify(context: Context, cb: (String) -> Unit): InstallOutcome {
        val updatesDir = File(context.cacheDir, "updates")
        val outputApk = File(File(context.cacheDir, "updates"), "update.apk")
        val tempApk = File(updatesDir, "update.pending.apk")
        val downloadDeadline = SystemClock.elapsedRealtime() + 240_000L

        try {
            // Reuses a verified download instead of fetching again.
            if (findDownloadedApk(context) != null) {
                cb("Скачано и проверено — готово к установке")
                return InstallOutcome.READY_TO_INSTALL
            }
            if (!updatesDir.exists() && !updatesDir.mkdirs())
                throw IOException("Не удалось создать каталог обновлений")
            cb("Скачиваю…")

            val hasMirror = SITE_URL.isNotEmpty()
            // For each mirror attempt, the selector chooses the URL and tunnel use from the mirror
            // list, routeSelector and the network snapshot.
            val selector = if (hasMirror) NetworkAttemptSelector(12) else null
            if (hasMirror) {
                logUpdate("[TV-UPDATE-HEAD-ROUTE-V1] TV dynamic route×URL plan")
            }
            // The prefetch thread can place a Yandex Disk link here ahead of time. It is a daemon
            // thread, so it does not keep the process alive.
            val prefetchedHref = AtomicReference<String?>(null)
            val prefetch = if (!hasMirror && SITE_URL.isNotEmpty()) {
                Thread(PrefetchTask(downloadDeadline, prefetchedHref), "upd-yadisk-prefetch").apply {
                    isDaemon = true
                    start()
                }
            } else null

            var lastError: Exception? = null
            var attempt = 1
            var siteFailures = 0

            while (true) {
                // Five attempts at most. Reaching 6 rethrows the last failure, which every
                // continued iteration has set.
                if (attempt >= 6) throw lastError!!
                if (SystemClock.elapsedRealtime() >= downloadDeadline)
                    throw SocketTimeoutException("Превышено общее время загрузки обновления")
                val attemptStartedAt = SystemClock.elapsedRealtime()
                val proxyActive = socksProxy() != null
                val yandexStart = shouldSwitchRoute(attempt, siteFailures, hasMirror)
                // The network snapshot is taken only for mirror attempts, since only the selector
                // uses it.
                val networkScope = if (hasMirror && !yandexStart) captureNetworkState(context) else null
                val routeAttempt = if (networkScope != null) {
                    selector?.select(buildMirrorList(context), routeSelector, networkScope, SystemClock.elapsedRealtime())
                } else null
                // Connecting and redirects get 8 s on the Yandex route and 6 s otherwise, never
                // past the overall deadline. The body read below is bounded instead by the overall
                // deadline, the 12-second stall check and the socket read timeout set at connect.
                val attemptLimit = attemptDeadline(downloadDeadline, if (yandexStart) 8000L else 6000L)
                if (SystemClock.elapsedRealtime() >= attemptLimit)
                    throw SocketTimeoutException("Превышено время попытки $attempt")
                val viaTunnel = isBypassAllowed(routeAttempt, proxyActive, attempt, yandexStart)
                var mirrorLabel = "Я.Диск"
                val phase = if (yandexStart) "Я.Диск" else if (viaTunnel) "через обход" else "напрямую"

                // Removes any leftover partial file, so the size checks below see only this
                // attempt's bytes.
                try { tempApk.delete() } catch (_: Exception) {}

                val failure: Exception? = try {
                    val connectTimeout = if (!yandexStart && !hasMirror) {
                        if (SITE_URL.isNotEmpty() && attempt == 1) 5000 else 8000
                    } else 8000
                    // Chooses the URL. The selector's URL is used if it made one; otherwise
                    // mirrors are taken in rotation, so with two mirrors attempt 3 takes index
                    // (3-1)%2 = 0. On the Yandex route the link comes from the prefetch when
                    // available, otherwise from a fresh API call.
                    val url: String = if (routeAttempt == null) {
                        if (!yandexStart && SITE_URL.isNotEmpty()) {
                            val mirrors = buildMirrorList(context)
                            mirrors[(attempt - 1) % mirrors.size]
                        } else {
                            if (SITE_URL.isNotEmpty()) {
                                logUpdate("попытка $attempt: VPS fail=$siteFailures → Я.Диск reserve")
                                cb("Резерв Я.Диск (попытка $attempt)...")
                            }
                            var href = prefetchedHref.get()
                            if ((href == null || href.isBlank()) && prefetch != null && prefetch.isAlive) {
                                cb("Ссылка Я.Диск... (попытка $attempt)")
                                try {
                                    // Waits for a running prefetch for at most 1 s, or less if the
                                    // attempt limit is nearer.
                                    prefetch.join(remainingTimeout(attemptLimit, 1000).toLong())
                                } catch (_: InterruptedException) {
                                    Thread.currentThread().interrupt()
                                }
                                href = prefetchedHref.get()
                            }
                            // A blank link counts as none and leads to resolveYandexHref.
                            if (href != null && href.isBlank()) href = null
                            if (href != null) {
                                logUpdate("попытка $attempt: href Я.Диск из prefetch")
                                href
                            } else {
                                resolveYandexHref(attemptLimit, viaTunnel, cb, attempt)
                            }
                        }
                    } else routeAttempt.url

                    cb("Скачиваю... (попытка $attempt, $phase)")
                    var connection: HttpURLConnection? = null
                    try {
                        // strict is set only when mirrors exist and the tunnel is chosen, so such
                        // an attempt fails instead of going direct when the proxy is down.
                        connection = openFollowingRedirects(
                            url, remainingTimeout(attemptLimit, connectTimeout),
                            remainingTimeout(attemptLimit, 12_000), attemptLimit,
                            useSocks = viaTunnel, strict = hasMirror && viaTunnel,
                        )
                        val responseCode = connection.responseCode
                        // Any non-2xx status fails the attempt. With mirrors, such HTTP errors are
                        // retried even where isRetryableError would refuse.
                        if (responseCode !in 200..299) {
                            logUpdate("попытка $attempt ($phase): ${hostPathOf(url)} -> HTTP $responseCode")
                            throw HttpStatusException(responseCode, "Download")
                        }
                        val expectedLength = contentLength(connection)
                        val summary = if (expectedLength > 0L) "${expectedLength / 1024} КБ" else "длина неизвестна"
                        logUpdate("попытка $attempt ($phase): ${hostPathOf(url)} -> HTTP $responseCode, $summary")
                        // A declared size above 512 MiB is rejected before any data is read. The
                        // same limit is enforced again while counting bytes, because
                        // Content-Length can be absent or wrong.
                        if (expectedLength > 536_870_912L) {
                            throw IOException("APK слишком большой (${expectedLength / 1024 / 1024} МБ)")
                        }

                        var written = 0L
                        // Обрыв передачи не фатален, если уже скачанный APK проходит проверку.
                        var transportError: Exception? = null
                        try {
                            connection.inputStream.use { input ->
                                FileOutputStream(tempApk).use { output ->
                                    val buffer = ByteArray(65_536)
                                    // lastDataAt advances only after data arrives. The 12-second
                                    // stall check runs between reads, while a single blocked read
                                    // is bounded by the socket read timeout.
                                    var lastDataAt = SystemClock.elapsedRealtime()
                                    var lastStep = -1
                                    var lastReportAt = 0L
                                    while (true) {
                                        val now = SystemClock.elapsedRealtime()
                                        if (now >= downloadDeadline)
                                            throw SocketTimeoutException("Превышено общее время загрузки обновления")
                                        if (now - lastDataAt >= 12_000L)
                                            throw SocketTimeoutException("Нет данных 12 с ($phase)")
                                        // Sends a time-based status at most every 2 s, alongside
                                        // the 5-percent steps below. Percentages are clamped to
                                        // 0..100 because the server may send more than it
                                        // declared.
                                        if (now - lastReportAt >= 2000L) {
                                            val seconds = ((now - attemptStartedAt) / 1000L).coerceAtLeast(0L)
                                            val status = if (written > 0L && expectedLength > 0L) {
                                                "Скачиваю... ${(written * 100L / expectedLength).coerceIn(0L, 100L).toInt()}% ($phase, ${seconds}с)"
                                            } else {
                                                "Скачиваю... (попытка $attempt, $phase, ${seconds}с)"
                                            }
                                            cb(status)
                                            lastReportAt = now
                                        }
                                        val read = input.read(buffer)
                                        // read returns -1 at end of stream; 0 is treated the same
                                        // way and ends the copy.
                                        if (read <= 0) {
                                            output.flush()
                                            break
                                        }
                                        lastDataAt = SystemClock.elapsedRealtime()
                                        written += read.toLong()
                                        if (written > 536_870_912L)
                                            throw IOException("APK превысил допустимый размер")
                                        output.write(buffer, 0, read)
                                        if (expectedLength > 0L) {
                                            val percent = (100L * written / expectedLength).coerceIn(0L, 100L).toInt()
                                            // Progress is reported once per 5-percent step. For
                                            // example, moving from 9% to 12% crosses from step 1
                                            // to step 2 and emits one message.
                                            val step = percent / 5
                                            if (step > lastStep) {
                                                cb("Скачиваю... $percent% ($phase)")
                                                lastStep = step
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A broken transfer is kept rather than thrown, so the verification
                            // below decides whether the bytes already written are enough.
                            transportError = e
                        }

                        if (written > 536_870_912L) throw IOException("APK превысил допустимый размер")
                        // Under 1024 bytes nothing can be verified. The transport error is
                        // rethrown if there was one; otherwise an empty-file error is thrown.
                        if (tempApk.length() < 1024L) {
                            transportError?.let { throw it }
                            throw IOException("пустой файл (${tempApk.length()} байт)")
                        }
                        val verification = NetHelper.verifyApkUpdate(context, tempApk)
                        if (!verification.valid) {
                            // A valid APK of the installed version ends all attempts with
                            // ALREADY_LATEST via ProxyIoException.
                            if (verification.sameVersion) {
                                throw ProxyIoException(verification.error ?: "Уже установлена последняя версия")
                            }
                            // For an invalid file, the likely cause is reported first: the
                            // transport error, then a size mismatch, and only then a verification
                            // failure. That last one is a SecurityException and is not retried.
                            transportError?.let { throw it }
                            if (expectedLength > 0L && written != expectedLength)
                                throw IOException("Файл скачан не полностью ($written из $expectedLength байт)")
                            throw SecurityException(verification.error ?: "Проверка APK не пройдена")
                        }
                        // A file that passes verification is accepted even when the stream failed
                        // or the byte count differs from Content-Length; that case is only logged.
                        if (transportError != null || expectedLength > 0L && written != expectedLength) {
                            val sizeDetail = if (expectedLength > 0L) {
                                " ($written байт, Content-Length $expectedLength)"
                            } else ""
                            val transportDetail = transportError?.let { ", transport=" + it.javaClass.simpleName } ?: ""
                            logUpdate("попытка $attempt: APK проверен без повторной загрузки$sizeDetail$transportDetail")
                        }
                    } catch (e: Throwable) {
                        // On any failure inside the transfer, the connection is closed before the
                        // error reaches the attempt's handler.
                        if (connection != null) {
                            try { connection.disconnect() } catch (_: Exception) {}
                        }
                        throw e
                    }
                    try { connection?.disconnect() } catch (_: Exception) {}

                    // Checks the size again before replacing the previous APK.
                    if (tempApk.length() < 1024L)
                        throw IOException("пустой файл (${tempApk.length()} байт)")
                    // The old APK is removed first, because copyTo fails on an existing target.
                    if (outputApk.exists() && !outputApk.delete())
                        throw IOException("Не удалось заменить предыдущий APK")
                    val renamed = try {
                        // renameTo can fail, for example across file systems. The fallback copies
                        // the file, and renamed stays false so the copy is verified again below. A
                        // failed copy removes the partial output.
                        tempApk.renameTo(outputApk).also { moved ->
                            if (!moved) tempApk.copyTo(outputApk)
                        }
                    } catch (e: Exception) {
                        try { outputApk.delete() } catch (_: Exception) {}
                        throw e
                    }
                    // Копия вместо переименования проверяется заново.
                    if (!renamed) {
                        try { tempApk.delete() } catch (_: Exception) {}
                        val copied = NetHelper.verifyApkUpdate(context, outputApk)
                        if (!copied.valid) {
                            try { outputApk.delete() } catch (_: Exception) {}
                            if (copied.sameVersion) {
                                throw ProxyIoException(copied.error ?: "Уже установлена последняя версия")
                            }
                            throw SecurityException(copied.error ?: "Проверка APK не пройдена")
                        }
                    }

                    try {
                        if (SITE_URL.isNotEmpty()) {
                            val mirrors = buildMirrorList(context)
                            // Only a URL from the mirror list is remembered, so buildMirrorList
                            // can try it first next time; other URLs, such as Yandex Disk links,
                            // are not stored. Preference errors here do not fail a completed
                            // download.
                            if (url in mirrors) {
                                val prefs = context.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
                                prefs.edit().putString("last_ok_download_url", url).apply()
                                markSiteUp(prefs)
                            }
                        }
                    } catch (_: Exception) {}

                    val size = outputApk.length() / 1024
                    if (!yandexStart) {
                        // The log label is the mirror's host and path, or a generic label for a
                        // selector URL outside the list.
                        mirrorLabel = if (buildMirrorList(context).contains(url)) hostPathOf(url) else "сайт/CDN"
                    }
                    logUpdate("попытка $attempt ($phase): скачано и проверено ($size КБ), ЗЕРКАЛО=$mirrorLabel")
                    null
                } catch (e: Exception) {
                    e
                }

                // Success leaves the loop, and the output is then remembered as verified.
                if (failure == null) break
                lastError = failure

                if (failure is ProxyIoException) {
                    // Зеркало отдало уже установленную версию: это не сбой сети.
                    resetBaseline(context)
                    logUpdate("попытка $attempt ($phase): зеркало отдало установленную версию — обновлений нет")
                    try { tempApk.delete() } catch (_: Exception) {}
                    return InstallOutcome.ALREADY_LATEST
                }
                // siteFailures counts failed non-Yandex attempts and feeds shouldSwitchRoute. The
                // site is marked down only for network failures, not for HTTP status errors.
                if (!yandexStart && SITE_URL.isNotEmpty()) {
                    siteFailures++
                    if (!hasMirror && isRetryableError(failure) && failure !is HttpStatusException) {
                        try {
                            recordSiteDown(
                                context.getSharedPreferences("update_checker", Context.MODE_PRIVATE),
                                "download ${failure.javaClass.simpleName}",
                            )
                        } catch (_: Throwable) {}
                    }
                }
                // retryable follows isRetryableError, widened to any HTTP status when mirrors
                // exist. earlyRetry allows other errors to be retried when there are no mirrors.
                val retryable = isRetryableError(failure) || (hasMirror && failure is HttpStatusException)
                val earlyRetry = !hasMirror && SITE_URL.isNotEmpty() &&
                    (siteFailures == 0 && attempt <= 1 || siteFailures > 0 && attempt < 5)

                try {
                    tempApk.delete()
                } catch (_: Exception) {
                }

                logUpdate(
                    "попытка $attempt ($phase) ПРОВАЛ: ${failure.javaClass.simpleName}" +
                        (failure.message?.let { ": ${it.take(160)}" } ?: "") +
                        " | повтор " + if (!retryable && !earlyRetry) "нет" else "да"
                )
                Log.w("UpdateChecker", "Download attempt $attempt failed: ${failure.message}")

                // A failed verification is final, and no other source is tried.
                if (failure is SecurityException) throw failure
                // An interruption stops the loop at once and restores the flag for the caller.
                if (failure is InterruptedException || Thread.currentThread().isInterrupted) {
                    Thread.currentThread().interrupt()
                    throw failure
                }
                if (!(retryable || earlyRetry) || SystemClock.elapsedRealtime() >= downloadDeadline) throw failure
                if (attempt < 5) {
                    // There is no pause when the next attempt switches to the Yandex route.
                    // Otherwise the pause grows with the attempt number, 1 s after the first and 2
                    // s after the second, and an interruption during the pause aborts.
                    if (!yandexStart && SITE_URL.isNotEmpty() && shouldSwitchRoute(attempt + 1, siteFailures, hasMirror)) {
                        cb("VPS недоступен — переключаюсь на Я.Диск…")
                    } else {
                        cb("Сбой, повтор ($attempt)…")
                        try {
                            Thread.sleep(attempt * 1000L)
                        } catch (e: InterruptedException) {
                            Thread.currentThread().interrupt()
                            throw e
                        }
                    }
                }
                attempt++
            }

            // Caches the verified file so findDownloadedApk and installDownloaded can reuse it.
            cacheDownloadedApk(outputApk)
            cb("Скачано и проверено")
            return InstallOutcome.READY_TO_INSTALL
        } catch (e: ProxyIoException) {
            try {
                tempApk.delete()
            } catch (_: Exception) {
            }
            resetBaseline(context)
            logUpdate("ИТОГ: обновления нет — ${e.message}")
            cb(e.message ?: "Уже установлена последняя версия")
            return InstallOutcome.ALREADY_LATEST
        } catch (e: Exception) {
            try {
                tempApk.delete()
            } catch (_: Exception) {
            }
            logUpdate("ИТОГ: не удалось скачать — ${e.javaClass.simpleName}: ${e.message?.take(200)}")
            Log.e("UpdateChecker", "Download failed: ${e.message}")
            cb("Ошибка: ${e.message}")
            return InstallOutcome.FAILED
        }
    }

    /**
     * Asks the Yandex Disk public API for a direct download link to the share and returns the href
     * field of its JSON reply. A non-2xx status throws HttpStatusException, and a reply without
     * href throws from JSONObject.getString. The connection is closed on all paths.
     */
    fun resolveYandexHref(
        attemptLimit: Long, viaTunnel: Boolean, cb: (String) -> Unit, attemptNumber: Int,
    ): String {
        cb("Ссылка Я.Диск... (попытка $attemptNumber)")
        var conn: HttpURLConnection? = null
        try {
            conn = openFollowingRedirects(
                "https://cloud-api.yandex.net/v1/disk/public/resources/download?public_key=" +
                    URLEncoder.encode(YANDEX_URL, "UTF-8"),
                remainingTimeout(attemptLimit, 8000), remainingTimeout(attemptLimit, 12_000), attemptLimit,
                accept = "application/json", useSocks = viaTunnel,
            )
            val responseCode = conn.responseCode
            if (responseCode !in 200..299) {
                throw HttpStatusException(responseCode, "API")
            }
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(body).getString("href")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    fun fetchManifest(
        siteUrl: String, packageName: String, installedVersion: Long,
        installedUpdateTime: Long, downloadDeadline: Long, viaTunnel: Boolean,
    ): ApkIdentity? {
        var connection: HttpURLConnection? = null
        val identity = try {
            var base = siteUrl
            val suffix = if (base.endsWith("/tv")) {
                base = base.removeSuffix("/tv")
                "/369SeCuReTV.apk.json"
            } else ".json"
            connection = openFollowingRedirects(
                base + suffix, 3000, 3000, downloadDeadline,
                accept = "application/json", useSocks = viaTunnel, strict = viaTunnel,
            )
            // A missing Content-Length gives -1, so a manifest without one is rejected. Only
            // 1..2048 declared bytes are read, and readFully fails on a shorter body, which also
            // ends in null.
            val length = contentLength(connection)
            // Манифест маленький: чужой Content-Length не должен раздувать буфер.
            if (connection.responseCode != 200 || length < 1L || length >= 2049L) {
                null
            } else {
                val bytes = ByteArray(length.toInt())
                DataInputStream(connection.inputStream).use { it.readFully(bytes) }
                AntiblockUtils.parseApkInfoChecked(
                    JSONObject(String(bytes, Charsets.UTF_8)), packageName, installedVersion, installedUpdateTime,
                )
            }
        } catch (e: Exception) {
            connection?.disconnect()
            return null
        } catch (e: Throwable) {
            connection?.disconnect()
            throw e
        }
        connection?.disconnect()
        return identity
    }

    /**
     * Builds the site URLs to try, in order. A base containing :8443 gets a variant without it; a
     * base on the update host without a port gets a :8443 variant after the host; any other base
     * is returned alone. That variant comes first when OtaRoute.currentBase contains 8443,
     * otherwise the base does. The last URL that succeeded moves to the front and distinct() drops
     * its second copy, so [a, b] with last ok b gives [b, a]. A null context skips that step.
     */
    internal fun buildMirrorList(context: Context?): List<String> {
        if (SITE_URL.isEmpty()) return emptyList()
        val base = SITE_URL
        val otaBase = if (base.contains(":8443")) base.replace(":8443", "")
            else when {
                base.startsWith("https://updates.example/") ->
                    "https://updates.example:8443/" + base.removePrefix("https://updates.example/")
                base == "https://updates.example" -> "https://updates.example:8443"
                else -> return listOf(base)
            }
        val proxyUrl = otaBase.trimEnd('/')
        val cloudUrl = base.trimEnd('/')

        var lastOk = ""
        if (context != null) {
            try {
                val prefs = context.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
                prefs?.getString("last_ok_download_url", "")?.let { lastOk = it }
            } catch (_: Exception) {
            }
        }

        // Если основной OTA-адрес на порту 8443, этот вариант идёт первым.
        val mirrors = if (OtaRoute.currentBase.contains("8443")) {
            listOf(proxyUrl, cloudUrl)
        } else {
            listOf(cloudUrl, proxyUrl)
        }

        // Последнее удачное зеркало поднимается в начало списка.
        val promoted = mirrors.firstOrNull { it == lastOk }
        return (if (promoted != null) listOf(promoted) + mirrors else mirrors).distinct()
    }

    private fun parseTimestamp(raw: String): Long? {
        // Числовая строка — уже готовая метка времени.
        raw.toLongOrNull()?.let { return it }
        // Patterns are tried in order, in UTC and non-lenient, and the first success wins. The
        // literal-Z pattern is read as UTC through the parser's time zone. null means no pattern
        // matched.
        for (pattern in arrayOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"
        )) {
            runCatching {
                val parser = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }
                parser.parse(raw)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Formats epoch milliseconds as day.month.year hours:minutes in the device's time zone and
     * locale, or returns an empty string on failure.
     */
    fun formatEpochDate(epochMs: Long): String = try {
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(epochMs))
    } catch (_: Exception) {
        ""
    }

    /**
     * Reformats ISO-8601 stamps with an offset, with or without milliseconds, into the same
     * display form as formatEpochDate. Input that matches no pattern is returned trimmed but
     * otherwise unchanged, so the user still sees something.
     */
    private fun formatRemoteDate(raw: String): String {
        val input = raw.trim()
        if (input.isEmpty()) return ""
        val patterns = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX"
        )
        for (pattern in patterns) {
            try {
                val inputParser = SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                }
                // A null parse moves on to the next pattern.
                val date = inputParser.parse(input) ?: continue
                val outputParser = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                return outputParser.format(date)
            } catch (_: Exception) {
                // Try next known format
            }
        }
        return input
    }

    /**
     * Prefers the raw header parsed as a Long, which keeps values beyond Int.MAX_VALUE. Otherwise
     * it falls back to contentLength, which is -1 when the length is unknown.
     */
    private fun contentLength(connection: HttpURLConnection): Long {
        val raw = connection.getHeaderField("Content-Length")?.trim()
        return raw?.toLongOrNull() ?: connection.contentLength.toLong()
    }

    /**
     * Decides whether the remote stamp is a release the user has neither seen nor dismissed. A
     * dismissed date within 2 s hides it. When identity_stamp matches this stamp, a dismissed hash
     * equal to the remote hash hides it, and a stored remote_newer flag decides. Otherwise an
     * update exists only if a known baseline exists and differs from the remote stamp by 2 s or
     * more; with no baseline the answer is false.
     */
    private fun isUpdateAvailable(
        prefs: SharedPreferences,
        remote: String,
        knownModified: String,
        dismissed: String
    ): Boolean {
        if (isSameTimestamp(remote, dismissed)) return false
        // Для метки с записанной APK-идентичностью решают хэш и флаг remote_newer.
        val rememberedOrigin = prefs.getString("identity_stamp", "") == remote
        if (rememberedOrigin) {
            val remoteSha = prefs.getString("remote_sha256", "").orEmpty()
            val dismissedSha = prefs.getString("dismissed_sha256", "").orEmpty()
            if (remoteSha.isNotEmpty() && remoteSha == dismissedSha) return false
            if (prefs.contains("remote_newer")) return prefs.getBoolean("remote_newer", false)
        }
        return knownModified.isNotEmpty() && !isSameTimestamp(remote, knownModified)
    }

    /**
     * Fetches the share's metadata from the Yandex Disk public API within 6 s and updates the
     * stored state. A non-200 reply or any exception returns an error result merged with cached
     * metadata, while a reply without modified returns an error without the cache. Each successful
     * reply records the APK identity and last_ok_meta_at before availability is decided.
     */
    fun checkRemoteBody(
        context: Context,
        prefs: SharedPreferences,
        currentAppVersion: Long,
        appUpdateTime: Long,
        checkedAt: Long,
    ): UpdateInfo {
        var connection: HttpURLConnection? = null
        try {
            val deadline = SystemClock.elapsedRealtime() + 6000L
            connection = openFollowingRedirects(
                "https://cloud-api.yandex.net/v1/disk/public/resources?public_key=" +
                    URLEncoder.encode(YANDEX_URL, "UTF-8"),
                3000, 3000, deadline, accept = "application/json",
            )
            val responseCode = connection.responseCode
            if (responseCode != 200) {
                Log.e("UpdateChecker", "API HTTP $responseCode")
                return mergeCachedMeta(
                    prefs, UpdateInfo(remoteContentLength = 0L, error = "HTTP $responseCode", available = false),
                )
            }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            val modifiedRaw = json.optString("modified", "")
            val remoteLength = json.optLong("size", -1L)
            if (modifiedRaw.isEmpty()) {
                return UpdateInfo(remoteContentLength = 0L, error = "No modified", available = false)
            }
            storeRemoteMetadata(
                context, prefs, modifiedRaw, remoteLength,
                AntiblockUtils.parseApkInfo(json, context.packageName),
            )
            val knownModified = prefs.getString("known_modified", "") ?: ""
            val dismissed = prefs.getString("dismissed_date", "") ?: ""
            prefs.edit().putLong("last_ok_meta_at", System.currentTimeMillis()).apply()

            // First successful check: the remote stamp becomes the baseline unless
            // storeRemoteMetadata judged it newer. In that case putString with null removes
            // known_modified, so later checks again take this branch and rely on remote_newer. The
            // app version and update time are stored for later fallbacks.
            if (knownModified.isEmpty()) {
                prefs.edit()
                    .putLong("last_check", checkedAt)
                    .putString("known_modified", if (prefs.getBoolean("remote_newer", false)) null else modifiedRaw)
                    .putString("remote_date", modifiedRaw)
                    .putLong("remote_length", remoteLength)
                    .putLong("app_version", currentAppVersion)
                    .putLong("app_update_time", appUpdateTime)
                    .apply()

                // Availability uses knownModified as read before the write above, which is still
                // empty, so on the first check only a stored remote_newer flag can report an
                // update.
                return UpdateInfo(
                    remoteContentLength = remoteLength,
                    remoteDateFormatted = formatRemoteDate(modifiedRaw),
                    available = isUpdateAvailable(prefs, modifiedRaw, knownModified, dismissed)
                )
            } else {
                // Later checks refresh only the remote stamp and size; the baseline is left
                // unchanged here.
                prefs.edit()
                    .putLong("last_check", checkedAt)
                    .putString("remote_date", modifiedRaw)
                    .putLong("remote_length", remoteLength)
                    .apply()

                return UpdateInfo(
                    remoteContentLength = remoteLength,
                    remoteDateFormatted = formatRemoteDate(modifiedRaw),
                    available = isUpdateAvailable(prefs, modifiedRaw, knownModified, dismissed)
                )
            }
        } catch (t: Exception) {
            Log.e("UpdateChecker", "Check failed: ${t.message}")
            return mergeCachedMeta(
                prefs, UpdateInfo(
                    remoteContentLength = 0L,
                    error = t.message ?: t.javaClass.simpleName,
                    available = false,
                ),
            )
        } finally {
            try { connection?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Opens the system package installer for the file through a FileProvider URI with the
     * .fileprovider authority and temporary read permission. If starting it throws, on API 26 and
     * above without permission to install unknown apps, it opens that permission's settings screen
     * when one exists. In either failure case it reports MANUAL_INSTALL_REQUIRED. Callback
     * exceptions are ignored.
     */
    private fun openInstaller(activity: Activity, file: File, cb: (String) -> Unit): InstallOutcome {
        return try {
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
            logUpdate("установка: запасной путь через системный установщик (Play Protect scan возможен — сайт-APK на debug.keystore, не jammer)")
            try {
                cb("Откройте установщик (скан Play Protect возможен)")
            } catch (_: Throwable) {}
            InstallOutcome.INSTALLER_OPENED
        } catch (e: Exception) {
            Log.e("UpdateChecker", "Install intent failed: ${e.message}")
            var settingsOpened = false
            // Без разрешения на установку из неизвестных источников открываем его настройку.
            if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                val settings = Intent(
                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + activity.packageName),
                )
                if (settings.resolveActivity(activity.packageManager) != null) {
                    settingsOpened = runCatching { activity.startActivity(settings) }.isSuccess
                }
            }
            try {
                if (settingsOpened) {
                    cb("APK проверен — разрешите установку и вернитесь")
                } else {
                    cb("APK скачан и проверен — повторите установку")
                }
            } catch (_: Throwable) {}
            InstallOutcome.MANUAL_INSTALL_REQUIRED
        }
    }

    /**
     * Alias of installDownloaded.
     */
    fun promptInstall(activity: TvMainActivity, cb: (String) -> Unit) = installDownloaded(activity, cb)

    /**
     * Alias of checkRemoteBody for callers that pass their own preferences.
     */
    fun checkRemote(context: Context, prefs: SharedPreferences, currentAppVersion: Long, appUpdateTime: Long, checkedAt: Long) =
        checkRemoteBody(context, prefs, currentAppVersion, appUpdateTime, checkedAt)

    /**
     * Opens the installer for a verified download, only from a live, resumed activity on the main
     * thread and only if no launch is in progress; each refusal is reported through cb.
     * findDownloadedApk re-verifies the file first, so a changed or deleted file gives the
     * not-ready message.
     */
    fun installDownloaded(activity: TvMainActivity, cb: (String) -> Unit) {
        val applicationContext = activity.applicationContext
        val file = findDownloadedApk(applicationContext)
        if (!activity.isFinishing && !activity.isDestroyed && file != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                cb("Установщик нужно открыть из активного окна")
                return
            }
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // While the activity is not resumed, the user is asked to tap again rather than
                // having an activity started from the background.
                cb("\uD83D\uDCE6 Скачано — нажмите, чтобы установить")
                return
            }
            if (!installRunning.compareAndSet(false, true)) {
                cb("Установка уже открывается")
                return
            }
            // installRunning is released on an exception here, immediately for any outcome other
            // than INSTALLER_OPENED, and after a delay otherwise.
            val outcome = try {
                cb("Открываю установку…")
                openInstaller(activity, file, cb)
            } catch (e: Throwable) {
                installRunning.set(false)
                throw e
            }
            if (outcome == InstallOutcome.INSTALLER_OPENED) {
                // Повторное открытие установщика блокируется ещё на 3 секунды.
                Handler(Looper.getMainLooper()).postDelayed({ installRunning.set(false) }, 3000L)
                return
            }
            installRunning.set(false)
            return
        }
        cb("Скачанный APK не готов к установке")
    }
}

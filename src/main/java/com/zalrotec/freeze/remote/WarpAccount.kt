/*
 * Keeps a WARP account record in SensitivePrefs and turns it into an Xray wireguard outbound JSON,
 * and tracks a readiness flag, the last error text and a short fallback window after a failed
 * probe. Registration generates an X25519 key pair, posts the public half to the registration
 * endpoint, and saves the private key, address and three reserved bytes from the reply.
 * outboundFromStore later rebuilds the outbound from that saved record. Registration runs on one
 * daemon thread under a time budget, and register is synchronized so concurrent callers cannot
 * both post. xrayOutboundOrNull and its bounded variant return null, and prefetchAsync and
 * ensureAfterVpnUp do nothing.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloudflare WARP (free) — регистрация аккаунта и wireguard-outbound для Xray.
 */
object WarpAccount {

    private const val TAG = "WarpAccount"
    /**
     * Default wait, in milliseconds, that xrayOutboundOrNull passes on as budgetMs.
     */
    const val START_BUDGET_MS = 2500L
    /**
     * Appended to the success logs so the running build can be identified from logcat.
     */
    const val BUILD_MARKER  = "APK-NO-LOCAL-WARP-PICKER-V1"
    private const val CF_REG = "https://api.cloudflareclient.com/v0a2493/reg"

    private const val CF_ENDPOINT_IP   = "162.159.192.1"
    private const val CF_ENDPOINT_PORT = 2408
    private const val CF_PEER   = "bmXOC+F1FxEMF9dyiK2H5/1SUtzH0JuVo51h2wPfgyo="
    private const val ADDR_V4   = "172.16.0.2/32"

    /**
     * Volatile because it is written from the registration thread and read from callers' threads;
     * only the setters in this object change it.
     */
    @Volatile var lastOutboundReady: Boolean = false
        private set
    /**
     * Human-readable reason for the last failure; it is set to the empty string whenever the ready
     * flag turns true.
     */
    @Volatile var lastError: String = ""
        private set
    /**
     * Epoch milliseconds until which the probe fallback holds; 0 means no fallback is active.
     */
    @Volatile private var fallbackUntilMs: Long = 0L

    /**
     * A single daemon thread named warp-reg, so at most one registration runs here at a time and
     * the thread never keeps the process alive.
     */
    private val registerExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "warp-reg").apply { isDaemon = true }
    }
    /**
     * Future of the most recently submitted registration, kept so that a newer submit or a timeout
     * can cancel it.
     */
    private val inflight = AtomicReference<Future<*>?>(null)
    /**
     * Reset to false when ensureAfterVpnUpTask finishes, whether it succeeds or throws.
     */
    private val socksRetryScheduled = AtomicBoolean(false)

    /** Локальный WARP-outbound не строится — всегда null. */
    fun xrayOutboundOrNull(ctx: Context, forceRefresh: Boolean = false): JSONObject? =
        xrayOutboundOrNullBounded(ctx, START_BUDGET_MS, forceRefresh)

    /**
     * Takes a budget and a refresh flag but returns null without using them.
     */
    fun xrayOutboundOrNullBounded(
        ctx: Context,
        budgetMs: Long = START_BUDGET_MS,
        forceRefresh: Boolean = false,
    ): JSONObject? {
        // APK-NO-LOCAL-WARP-PICKER-V1: never build or return a local WARP outbound.
        return null
    }

    fun prefetchAsync(ctx: Context) {
        // APK-NO-LOCAL-WARP-PICKER-V1: no local WARP registration kickoff.
    }

    /**
     * Uses a longer 8000 ms budget than START_BUDGET_MS; runCatching swallows any exception, so
     * the task never fails its caller.
     */
    private fun prefetchTask(appCtx: Context) {
        runCatching {
            xrayOutboundOrNullBounded(appCtx, budgetMs = 8000)
        }
    }

    fun ensureAfterVpnUp(ctx: Context, socksPort: Int = 10818, onReady: (() -> Unit)? = null) {
        // APK-NO-LOCAL-WARP-PICKER-V1: no local SOCKS/WARP registration fallback.
    }

    /**
     * Checks three sources in turn and stops at the first that works: a stored account, then a
     * directly built outbound, then registration through the local SOCKS port.
     */
    private fun ensureAfterVpnUpTask(appCtx: Context, onReady: (() -> Unit)?, socksPort: Int) {
        try {
            // A stored record counts as ready here without checking the secret length that
            // outboundFromStore requires.
            if (hasAccount(appCtx)) {
                lastOutboundReady = true
                lastError = ""
                onReady?.invoke()
                return
            }
            val physical = xrayOutboundOrNullBounded(appCtx, 8000L, forceRefresh = false)
            if (physical != null) { onReady?.invoke(); return }
            // Registration traffic goes through the SOCKS listener on loopback at socksPort, 10818
            // by default.
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            if (runRegisterBounded(appCtx, budgetMs = 8000L, proxy = proxy)) {
                lastOutboundReady = true
                lastError = ""
                Log.i(TAG, "registered via VPS SOCKS :$socksPort [${BUILD_MARKER}]")
                onReady?.invoke()
            } else {
                Log.w(TAG, "SOCKS WARP register failed: ${lastError.ifBlank { "unknown" }}")
            }
        } finally {
            // Cleared in finally so that a later retry can be scheduled even if this attempt
            // threw.
            socksRetryScheduled.set(false)
        }
    }

    /**
     * True for any non-blank stored JSON, even when it would not parse into an outbound.
     */
    fun hasAccount(ctx: Context): Boolean =
        !SensitivePrefs.getWarpAccountJson(ctx).isNullOrBlank()

    fun refreshReadyFlag(ctx: Context) {
        // Ready only when the stored record builds an outbound and the fallback window has passed,
        // so a recent markProbeFailed keeps the flag false until its hold expires.
        lastOutboundReady = outboundFromStore(ctx) != null && System.currentTimeMillis() >= fallbackUntilMs
        if (lastOutboundReady) lastError = ""
    }

    fun isTemporaryVpsFallback(): Boolean = System.currentTimeMillis() < fallbackUntilMs

    fun markProbeFailed(holdMs: Long = 20_000L) {
        // The hold is clamped to 5 to 60 seconds: the default 20_000 stays as it is, 100_000
        // becomes 60_000 and 1_000 becomes 5_000.
        fallbackUntilMs = System.currentTimeMillis() + holdMs.coerceIn(5_000L, 60_000L)
        lastOutboundReady = false
        lastError = "WARP SOCKS probe failed — temporary VPS"
        Log.w(TAG, lastError)
    }

    fun clearProbeFallback() {
        // Resetting to 0 makes isTemporaryVpsFallback false right away; lastOutboundReady stays
        // false until refreshReadyFlag runs.
        fallbackUntilMs = 0L
    }

    /** HTTP GET cloudflare.com/cdn-cgi/trace через SOCKS — ищет warp=on. */
    fun probeSocks(port: Int, timeoutMs: Int = 3500): Boolean {
        return try {
            Socket().use { s ->
                s.soTimeout = timeoutMs
                s.connect(InetSocketAddress("127.0.0.1", port), timeoutMs)
                val out = s.getOutputStream()
                val inp = s.getInputStream()
                // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
                out.write(byteArrayOf(5, 1, 0)); out.flush()
                val hello = ByteArray(2)
                // The server must answer with two bytes and choose method 0; anything else means
                // the port is not a usable no-auth SOCKS5 proxy.
                if (inp.read(hello) != 2 || hello[1].toInt() != 0) return false
                // CONNECT request with address type 3 (domain name), length 14 for
                // "cloudflare.com", then port 80 as two big-endian bytes.
                out.write(byteArrayOf(5, 1, 0, 3, 14) + "cloudflare.com".toByteArray(Charsets.US_ASCII) + byteArrayOf(0, 80)); out.flush()
                val reply = ByteArray(16)
                val n = inp.read(reply)
                // The second reply byte is the SOCKS status, and 0 means the connection was
                // granted.
                if (n < 2 || reply[1].toInt() != 0) return false
                val req = "GET /cdn-cgi/trace HTTP/1.1\r\nHost: cloudflare.com\r\nConnection: close\r\n\r\n"
                out.write(req.toByteArray(Charsets.US_ASCII)); out.flush()
                // Reads to end of stream, which works because the request asks the server to close
                // the connection.
                val body = inp.bufferedReader(Charsets.US_ASCII).readText()
                val ok = body.contains("warp=on")
                if (!ok) lastError = "WARP probe no warp=on"
                ok
            }
        } catch (e: Exception) {
            lastError = "WARP probe ${e.javaClass.simpleName}"
            Log.w(TAG, lastError)
            false
        }
    }

    /**
     * Changes the given object in place and returns it, creating streamSettings and sockopt when
     * they are missing.
     */
    fun attachDialerProxy(outbound: JSONObject, dialerTag: String = "proxy"): JSONObject {
        val stream = outbound.optJSONObject("streamSettings") ?: JSONObject().also {
            outbound.put("streamSettings", it)
        }
        val sockopt = stream.optJSONObject("sockopt") ?: JSONObject().also {
            stream.put("sockopt", it)
        }
        sockopt.put("dialerProxy", dialerTag)
        // Sets the protocol to wireguard and settings.noKernelTun to true, whatever the outbound
        // had before.
        outbound.put("protocol", "wireguard")
        val settings = outbound.optJSONObject("settings") ?: JSONObject()
        settings.put("noKernelTun", true)
        outbound.put("settings", settings)
        return outbound
    }

    private fun runRegisterBounded(ctx: Context, budgetMs: Long, proxy: Proxy?): Boolean {
        // On the warp-reg thread itself, waiting on a task submitted to this single-thread
        // executor would block forever, so registration runs directly.
        if (Thread.currentThread().name.startsWith("warp-reg")) {
            return try { register(ctx, proxy) } catch (e: Exception) {
                lastError = "WARP register ${e.javaClass.simpleName}"
                Log.w(TAG, lastError); false
            }
        }
        return try {
            val fut: Future<Boolean> = registerExecutor.submit(Callable { register(ctx, proxy) })
            // Cancels any earlier registration still queued or running, so only the newest one is
            // awaited.
            inflight.getAndSet(fut)?.cancel(true)
            val ok = fut.get(budgetMs, TimeUnit.MILLISECONDS)
            // Clears the slot only if it still holds this future, so a newer submission made
            // meanwhile is left in place.
            inflight.compareAndSet(fut, null)
            ok
        } catch (e: TimeoutException) {
            lastError = "WARP register timeout ${budgetMs}"
            Log.w(TAG, lastError)
            // Cancels whatever is in flight now, which is this future unless a newer call has
            // replaced it.
            inflight.get()?.cancel(true)
            false
        } catch (e: Exception) {
            lastError = "WARP register ${e.javaClass.simpleName}"
            Log.w(TAG, lastError)
            false
        }
    }

    /**
     * Locks on the WarpAccount object, so concurrent registrations queue here and a later one sees
     * the record saved by the earlier one.
     */
    @Synchronized
    private fun register(ctx: Context, proxy: Proxy?): Boolean {
        var conn: HttpURLConnection? = null
        try {
            val existing = SensitivePrefs.getWarpAccountJson(ctx)
            if (!existing.isNullOrBlank()) {
                val rec = JSONObject(existing)
                // A stored secretKey of 40 or more characters counts as an existing account, so no
                // new key pair is generated or posted.
                if (rec.optString("secretKey").length >= 40) return true
            }

            // Only the public key is sent; the private key stays on the device in the saved
            // record.
            val (priv, pub) = X25519Lite.generateKeyPair()
            val pubB64 = b64(pub)
            val privB64 = b64(priv)
            val body = JSONObject()
                .put("key", pubB64)
                .put("install_id", "")
                .put("fcm_token", "")
                .put("tos", isoNow())
                .put("model", "")
                .put("serial_number", "")
                .put("locale", "")
                .toString()

            val url = URL(CF_REG)
            conn = openRegConnection(ctx, url, proxy).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 6000
                readTimeout = 6000
                doOutput = true
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and blocks for the status line, within the
            // 6000 ms connect and read timeouts.
            val code = conn.responseCode
            // Любой 2xx — это success, остальное — failure.
            if (code !in 200..299) {
                lastError = "WARP register HTTP $code"
                Log.w(TAG, lastError)
                return false
            }
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(raw)
            val cfg = json.optJSONObject("config") ?: JSONObject()
            val iface = cfg.optJSONObject("interface")
            val v4 = (iface?.optJSONObject("addresses")?.optString("v4").orEmpty()
                .ifBlank { ADDR_V4.substringBefore('/') })
            val clientId = cfg.optString("client_id")
            val reserved = reservedBytes(clientId)
            val record = JSONObject()
                .put("secretKey", privB64)
                .put("address", if (v4.contains('/')) v4 else "$v4/32")
                .put("reserved0", reserved[0])
                .put("reserved1", reserved[1])
                .put("reserved2", reserved[2])
            // Saves the record only after a 2xx reply has been parsed; on failure nothing is
            // written and the old record, if any, remains.
            SensitivePrefs.setWarpAccountJson(ctx, record.toString())
            Log.i(TAG, "registered [${BUILD_MARKER}]")
            return true
        } catch (e: Exception) {
            lastError = "WARP register ${e.javaClass.simpleName}"
            Log.w(TAG, lastError)
            return false
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            conn?.disconnect()
        }
    }

    private fun openRegConnection(ctx: Context, url: URL, proxy: Proxy?): HttpURLConnection {
        // Any proxy other than DIRECT is used as given; DIRECT or null falls back to network
        // selection below.
        if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
            return url.openConnection(proxy) as HttpURLConnection
        }
        val physical = NetworkState.snapshot(ctx).network
        // android.net.Network.openConnection binds the request to that network; without one the
        // default route is used.
        return (if (physical != null) physical.openConnection(url)
        else url.openConnection()) as HttpURLConnection
    }

    // ===== helpers =====

    private fun outboundFromStore(ctx: Context): JSONObject? {
        // Returns null when nothing is stored, when the secret is shorter than 40 characters, or
        // when the JSON fails to parse.
        val raw = SensitivePrefs.getWarpAccountJson(ctx) ?: return null
        return try {
            val rec = JSONObject(raw)
            val secret = rec.optString("secretKey")
            if (secret.length < 40) return null
            val address = rec.optString("address", "")
            JSONObject().apply {
                put("tag", "warp")
                put("protocol", "wireguard")
                put("settings", JSONObject().apply {
                    put("secretKey", secret)
                    put("address", JSONArray().put(address))
                    put("peers", JSONArray().put(JSONObject().apply {
                        put("publicKey", CF_PEER)
                        put("allowedIPs", JSONArray().put("0.0.0.0/0"))
                        put("endpoint", "$CF_ENDPOINT_IP:$CF_ENDPOINT_PORT")
                        put("keepAlive", 25)
                    }))
                    // Missing reserved fields default to 0, matching what reservedBytes stores for
                    // a blank client_id.
                    put("reserved", JSONArray()
                        .put(rec.optInt("reserved0", 0))
                        .put(rec.optInt("reserved1", 0))
                        .put(rec.optInt("reserved2", 0)))
                    put("mtu", 1280)
                    put("workers", 2)
                    put("noKernelTun", true)
                    put("domainStrategy", "ForceIPv4")
                })
                put("streamSettings", JSONObject().apply {
                    put("sockopt", JSONObject().apply {
                        // The same "proxy" dialer tag that attachDialerProxy uses by default.
                        put("dialerProxy", "proxy")
                    })
                })
            }
        } catch (e: Exception) { null }
    }

    /**
     * Decodes client_id from Base64 and takes its first three bytes as unsigned values; missing
     * bytes become 0 and a decode failure gives all zeros.
     */
    private fun reservedBytes(clientId: String): IntArray {
        if (clientId.isBlank()) return intArrayOf(0, 0, 0)
        return try {
            val b = Base64.decode(clientId, Base64.DEFAULT)
            // Masking with 0xFF turns signed bytes into 0..255, so decoded bytes 0xAB, 0xFF give
            // 171, 255, and a missing third byte gives 0.
            intArrayOf(
                (b.getOrElse(0) { 0 }.toInt() and 0xFF),
                (b.getOrElse(1) { 0 }.toInt() and 0xFF),
                (b.getOrElse(2) { 0 }.toInt() and 0xFF),
            )
        } catch (_: Exception) { intArrayOf(0, 0, 0) }
    }

    /**
     * NO_WRAP keeps the key on one line with no line breaks inside the JSON value.
     */
    private fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun isoNow(): String {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe to share; the
        // time zone is forced to UTC so the literal Z suffix is correct.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }
}

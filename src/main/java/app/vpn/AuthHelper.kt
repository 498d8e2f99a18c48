/*
 * Holds the one login session of the VPN client and the state it pulls from the backend: token,
 * subscription expiry, the server list, per-server VLESS links and the VPN scheme. Every request
 * goes through postJson, which tries the API hosts in order and remembers the one that answered.
 * Login, anonymous registration, the 60-second heartbeat thread and /api/data refreshes all hand
 * their JSON to applyServerResponse, which rewrites the cached server list and the links kept in
 * the "antiblock" preferences. Link lookups read those preferences first, then fall back to a
 * network refresh or to another server's link. Auto routing snapshots the network and generation
 * counters, probes candidate exits and applies a pick only while all of them are unchanged.
 */
package app.vpn

import android.content.Context
import android.net.TrafficStats
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import app.net.NetHelper
import app.probe.ExitProber
import com.zalrotec.freeze.remote.AutoExitPolicy
import com.zalrotec.freeze.remote.AutoExitSelection
import com.zalrotec.freeze.remote.NetworkState
import com.zalrotec.freeze.remote.AntiblockVpnService
import app.vpn.VpnState as TunnelController
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object AuthHelper {
    /**
     * Wall-clock time at which the last link refresh was scheduled; scheduleVlessRefresh waits
     * REFRESH_COOLDOWN_MS after it, and getActiveVlessUri also sets it after a direct refresh that
     * returns a link.
     */
    @Volatile var lastVlessRefreshAt = 0L
    /**
     * True while a vless-refresh thread runs; it is set under refreshLock and cleared in that
     * thread's finally block, so one refresh at a time is started.
     */
    @Volatile var vlessRefreshInFlight = false
    /**
     * Subscription end in epoch seconds, compared against currentTimeMillis()/1000; 0 or less is
     * treated as "no date known" by every expiry check below.
     */
    @Volatile var expiryDateTs = 0L
    /**
     * Expired flag as the server or the local date check reported it; needsPayment ignores it for
     * dev and admin logins, and applyExpiryState clears it for admins.
     */
    @Volatile var subExpired = false
    /**
     * Last server array from the API, or from the cached_servers_json preference at init; while it
     * is null getServerList shows FALLBACK_SERVERS.
     */
    @Volatile var cachedServers: JSONArray? = null
    /**
     * Thread and run flag change together under heartbeatLock: startHeartbeat sets the flag before
     * creating the thread, logout clears it and interrupts the thread.
     */
    @Volatile var heartbeatThread: Thread? = null
    @Volatile var heartbeatRunning = false
    /**
     * Application context stored by init and applySession; API host lookup, the heartbeat loop,
     * silent relogin and applyExpiryState read it and skip their preference work while it is null.
     */
    var appContext: Context? = null
    /**
     * Byte counters of this app's uid at the previous heartbeat; doHeartbeat reports only the
     * growth since then, so the first beat after start, while they are still 0, reports no
     * traffic.
     */
    @Volatile var lastRxBytes = 0L
    @Volatile var lastTxBytes = 0L
    /**
     * Three delays: one, two and five minutes.
     */
    val retryDelaysMs = longArrayOf(60000L, 120000L, 300000L)

    /**
     * Preferred API authority; setApiAuthority accepts only the two known authorities, and
     * getApiHosts uses this value to order the hosts when no fresh stored choice exists.
     */
    @Volatile
    private var apiHost = "vpn-service.example"
    /**
     * Session token; an empty token means no session, and the heartbeat, events, postTokenAsync
     * and link refreshes return early or try a silent relogin on it.
     */
    @Volatile var token = ""
    /**
     * The JvmName gives the generated getter the name currentLogin, so it does not clash with the
     * explicit getLogin() function below.
     */
    @Volatile @get:JvmName("currentLogin") var login = ""
    /**
     * Chosen server id; loaded at init, changed by selectServer, by applyServerResponse when it
     * vanishes from the list in auto mode, and by the fallback paths of getStoredVlessUri.
     */
    @Volatile var selectedServer = DEFAULT_SERVER
    /** Set while one caller switches the route, so that another connect waits. */
    @Volatile var connectInProgress = false
    // Route ids the server reports as unavailable; the server list hides them.
    @Volatile private var unavailableRouteIds: Set<String> = emptySet()
    /**
     * Whether the latest route data offered a remote WARP route; updateRouteAvailability sets it,
     * and isRemoteWarpAvailable also requires warp_remote to be absent from the unavailable list.
     */
    @Volatile private var remoteWarpOffered = false
    /**
     * vpnScheme is the scheme the server assigns, cachedVpnScheme the one the stored links were
     * fetched for, appliedVpnScheme the one the running tunnel uses; every setter normalises them
     * to "v2" or "legacy".
     */
    @Volatile private var vpnScheme: String = "legacy"
    @Volatile private var cachedVpnScheme: String = "legacy"
    @Volatile var appliedVpnScheme: String = "legacy"
    /**
     * Server-granted flag, persisted by applyServerResponse; applySession also uses the server's
     * can_switch_scheme value as the default for is_dev.
     */
    @Volatile private var canSwitchScheme: Boolean = false
    /**
     * Payment page URL from the last response that carried pay_url or account_url; getAccountUrl
     * uses it when no path is given.
     */
    @Volatile var payUrl = ""
    /**
     * "android" after credential or anonymous login, "tv" after applySession; sent with heartbeats
     * and events, and applyServerResponse writes tv_prefs only when it is "tv".
     */
    @Volatile var clientType = "android"
    private val heartbeatLock = Any()
    private val reloginLock = Any()
    private val refreshLock = Any()
    /**
     * Stops a second remote-scheme-apply thread from starting while one is still running; the
     * thread resets it in finally.
     */
    private val schemeApplyScheduled = AtomicBoolean(false)
    /**
     * Sent only by provisionAnonymous; fetchApiData and the heartbeat send their own fixed version
     * value.
     */
    private const val CLIENT_VERSION = "1.5.1126.2012-tv"
    // Non-blank value forces this VLESS URI and disables auto-routing.
    private const val FORCED_VLESS_URI = ""
    /**
     * Minimum gap between two scheduled link refreshes: 60 seconds.
     */
    private val REFRESH_COOLDOWN_MS = 60_000L
    val tariffPlans = listOf(
        PaymentPlan("10d", 10, "10 дней", "149"),
        PaymentPlan("1mo", 30, "1 месяц", "249"),
        PaymentPlan("3mo", 90, "3 месяца", "699"),
        PaymentPlan("5mo", 150, "5 месяцев", "999"),
        PaymentPlan("9mo", 270, "9 месяцев", "1599")
    )
    /**
     * -1 when unknown; set from expires_in by login, applySession and the heartbeat, and forced to
     * 0 for an expired non-admin session.
     */
    @Volatile var daysLeft = -1
    /**
     * Entries use the same shape as getServerList's result: id, display name, default flag.
     */
    private val FALLBACK_SERVERS = listOf(Triple("vps2b", "VPS2", true))
    /**
     * Ids that getServerList drops even when the API lists them.
     */
    private val HIDDEN_SERVER_IDS = setOf("UK", "vps1x", "vps1", "usa4", "de", "vps3")
    /**
     * Bumped by every pickAutoServer run and by setServerAuto; a pick records the value it got,
     * and isPickStillValid rejects it once the counter has moved on.
     */
    internal val autoPickGeneration = AtomicLong()
    /**
     * Bumped only by setServerAuto; snapshots record it, so toggling auto mode invalidates any
     * snapshot taken before.
     */
    private val serverSelectionGeneration = AtomicLong()
    /**
     * Lets one pickAutoServer run probe at a time; a concurrent caller gets null instead of
     * waiting.
     */
    private val autoPickInFlight = AtomicBoolean(false)
    /**
     * Shared prober that pickAutoServer uses to pick the fastest candidate.
     */
    private val exitProber = ExitProber(1)

    const val DEFAULT_SERVER = "vps2b"

    fun getBaseUrl(): String = buildApiUrl("/").removeSuffix("/")

    /** URL of [path] on the first API host. */
    fun buildApiUrl(path: String): String = buildApiUrls(path).first()
    fun getApiHost(): String = apiHost
    fun getLogin(): String = login

    /**
     * Lower-case hex with two digits per byte, 64 characters for SHA-256; login stores the hash of
     * "login:password" so the offline dev login can compare without the network.
     */
    @Throws(Exception::class)
    private fun sha256Hex(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Dev accounts and the "admin" login count as admins.
    @Volatile var isDev = false; @Volatile var loggedIn = false
    /**
     * Trimmed, case-insensitive comparison, so " Admin " also counts as admin.
     */
    val isAdmin: Boolean get() = isDev || login.trim().equals("admin", ignoreCase = true)
    val needsPayment: Boolean get() = subExpired && !isDev && !login.trim().equals("admin", ignoreCase = true)
    /**
     * Function forms of the two properties; the argument defaults to this object.
     */
    fun needsPayment(helper: AuthHelper = this): Boolean = helper.needsPayment
    fun isAdmin(helper: AuthHelper = this): Boolean = helper.isAdmin
    val isLoggedIn get() = loggedIn

    private val mainServerPool = Executors.newFixedThreadPool(4) { r -> Thread(r) }

    /**
     * An api_host override, when set, is the only host tried; otherwise a fresh stored authority
     * goes first, else apiHost decides, and in both cases the other known host follows as the
     * second try.
     */
    private fun getApiHosts(): List<String> {
        val storedAuthority = appContext?.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        // The API host setting (host:port) points the app at another backend, such as a stand-in on this machine.
        storedAuthority?.getString("api_host", null)?.takeIf { it.isNotBlank() }?.let { return listOf(it) }
        // Freshness example: an authority stored at 10:00 is trusted until just before 10:30; read
        // at 10:31 it is ignored and the order falls back to apiHost.
        val storedHost = storedAuthority?.getString("api_authority", null)
        val storedHostFresh = storedAuthority?.getLong("api_authority_ts", 0L)
            ?.let { System.currentTimeMillis() - it < 30 * 60_000L } == true &&
            !storedHost.isNullOrBlank() && (storedHost == "vpn-service.example" || storedHost == "vpn-service.example:8443")
        if (storedHostFresh && storedHost == "vpn-service.example:8443") return listOf("vpn-service.example:8443", "vpn-service.example")
        if (storedHostFresh && storedHost == "vpn-service.example") return listOf("vpn-service.example", "vpn-service.example:8443")
        // Any apiHost other than the 8443 authority gives the plain host first.
        val hosts = when (apiHost) {
            "vpn-service.example:8443" -> listOf("vpn-service.example:8443", "vpn-service.example")
            else -> listOf("vpn-service.example", "vpn-service.example:8443")
        }
        return hosts
    }

    private fun buildApiUrls(path: String): List<String> {
        // Path normalisation: "" becomes "/", "api/data" becomes "/api/data", and a leading slash
        // is kept; one URL per host in getApiHosts order.
        val normalizedPath = if (path.isEmpty()) "/" else if (path.startsWith("/")) path else "/$path"
        return getApiHosts().map { "${schemeOf(it)}://$it$normalizedPath" }
    }

    /** A backend on this machine is spoken to over plain HTTP. */
    private fun schemeOf(host: String): String = if (host.startsWith("127.0.0.1:")) "http" else "https"

    /**
     * Any other authority leaves apiHost and the preferences unchanged; an accepted one is stored
     * with its time so getApiHosts trusts it for 30 minutes.
     */
    private fun setApiAuthority(host: String) {
        if (host == "vpn-service.example" || host == "vpn-service.example:8443") {
            apiHost = host
            appContext?.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                ?.edit()
                ?.putString("api_authority", host)
                ?.putLong("api_authority_ts", System.currentTimeMillis())
                ?.apply()
        }
    }

    // POSTs JSON to each API host in turn and returns the body of the first one
    // that answers; null when no host could be reached.
    fun postJson(path: String, timeoutMs: Int, jsonBody: String): String? {
        // Host order is fixed when the call starts; a preference change during the loop affects
        // only later calls.
        val hosts = getApiHosts()
        for (host in hosts) {
            var conn: java.net.HttpURLConnection? = null
            try {
                val url = java.net.URL("${schemeOf(host)}://$host$path")
                val c = NetHelper.openFallbackConnection(url, false)
                conn = c
                c.requestMethod = "POST"
                // For /api/data a redirect is not followed, so a 3xx reply counts as this host's
                // answer and whatever its error stream holds, or "" when it has none, becomes the
                // body.
                if (path == "/api/data") {
                    c.instanceFollowRedirects = false
                }
                c.connectTimeout = timeoutMs
                c.readTimeout = timeoutMs
                c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("User-Agent", "369-android/20260812-USA4-DROP-USA3-V1|APK-EXIT-RTT-PREF-V2|APK-AUTO-EXIT-HTTPS-RTT-V2|TV-AUTO-EXIT-HTTPS-SERIAL-V1|TV-VPS3-BAN-FALLBACK-V2|TV-ORPHAN-PROBE-STOP-V1|TV-SOCKS-EGRESS-YT-V1|APK-GPLAY-NO-PAY-STEER-V1|APK-DE-LIST-HIDE-V1|APK-ADMIN-SUB-NEVER-BLOCK-V1|APK-TARIFF-SITE-V1|20261103-NOVPS-ONLY-MODE-V1|TV-AUTO-RECENT-FRESH-PROOF-V1")
                c.doOutput = true
                c.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                // Any HTTP status counts as an answer: 2xx bodies come from the input stream,
                // others from the error stream; only an exception moves on to the next host.
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // Runs for every status, so a host that answered with an error status still
                // becomes the preferred authority.
                setApiAuthority(host)
                return body
            } catch (_: Exception) {
                // On failure the connection is disconnected before the next host is tried,
                // ignoring errors from disconnect itself.
                try { conn?.disconnect() } catch (_: Exception) {}
                continue
            }
        }
        return null
    }

    fun loginWithCredentials(ctx: Context, loginVal: String, password: String): LoginResult {
        clientType = "android"
        // The device id is created and persisted on first use, so the same id goes with every
        // later login from this install.
        val deviceId = getOrCreateDeviceId(ctx)
        val vendor = Build.MANUFACTURER
        val modelOnly = Build.MODEL
        val vendorCap = if (vendor.isNotEmpty()) vendor.replaceFirstChar { it.uppercase() } else vendor
        // Example: vendor "acme" and model "X1" give "Android Acme X1"; a model "Acme X1" already
        // starts with the capitalised vendor and also gives "Android Acme X1".
        val devName = "Android ${ if (!modelOnly.startsWith(vendorCap, ignoreCase = true)) "$vendorCap $modelOnly" else modelOnly }"
        val bodyJson = JSONObject().apply {
            put("login", loginVal)
            put("password", password)
            put("device_id", deviceId)
            put("device_name", devName)
        }.toString()
        // The offline branch runs only when no host answered at all; a server that rejects the
        // password reaches the JSON branch below.
        val body = postJson("/api/auth/login", 5000, bodyJson)
            ?: run {
                // No network: offline login only for a cached dev account with a matching password hash.
                val prefs = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                val cachedHash = prefs.getString("pass_hash_cache", "") ?: ""
                // Offline login needs the cached dev flag and a non-empty hash equal to the hash
                // of the typed login and password; any other account gets the "no connection"
                // error.
                if (prefs.getBoolean("is_dev", false) && cachedHash.isNotEmpty() &&
                    cachedHash == sha256Hex("$loginVal:$password")) {
                    // Selected server and token come from preferences; expiry and server data are
                    // left as they were.
                    selectedServer = prefs.getString("selected_server", "vps2b") ?: "vps2b"
                    token = prefs.getString("auth_token", "") ?: "offline"
                    login = loginVal
                    isDev = true
                    loggedIn = true
                    return LoginResult(true)
                }
                return LoginResult(false, "Нет подключения к серверу")
            }
        return try {
            // A body that is not JSON throws here and becomes an error LoginResult carrying the
            // exception message.
            val json = JSONObject(body)
            val ok = json.optBoolean("ok", false)
            if (ok) {
                // getString throws when token is missing, before any field is changed, so a
                // malformed ok reply leaves the session as it was.
                token = json.getString("token")
                login = loginVal
                isDev = json.optBoolean("is_dev", false)
                loggedIn = true
                applyServerResponse(ctx, json)
                // The password is stored for silentRelogin and the hash for offline login; commit
                // writes synchronously so the session survives an immediate process end.
                val prefs = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                prefs.edit()
                    .putString("auth_token", token)
                    .putString("auth_login", login)
                    .putString("auth_pass", password)
                    .putBoolean("is_dev", isDev)
                    .putString("client_type", clientType)
                    .putString("pass_hash_cache", sha256Hex("$loginVal:$password"))
                    .commit()
                val linksArr = json.optJSONArray("vless_links")
                val vlessLink = ProxyLinkFilter.firstUsableLink(linksArr)
                if (json.has("expiry_date")) expiryDateTs = json.optLong("expiry_date", 0)
                if (json.has("expires_in")) daysLeft = json.optInt("expires_in", -1)
                val expiredFlag = json.optBoolean("expired", false)
                // Taken together: not expired unless the server sets expired or sends expires_in
                // equal to 0; expires_in 5 or -1 counts as active, expires_in 0 as expired, and an
                // admin is never expired.
                val hasValidLocks = (json.has("expires_in") && daysLeft < 0) ||
                    !json.has("expires_in")
                val notExpiredByLocks = !expiredFlag && (hasValidLocks || daysLeft != 0)
                subExpired = !(isAdmin || notExpiredByLocks)
                // An expired session shows 0 days; with neither expires_in nor an expiry date the
                // count goes back to -1.
                if (subExpired) { daysLeft = 0 } else if (!json.has("expires_in") && expiryDateTs <= 0) daysLeft = -1
                applyExpiryState(false)
                // Persisted with apply, so init reads the same expiry state next start.
                prefs.edit().putBoolean("sub_expired", subExpired).putLong("expiry_date_ts", expiryDateTs).apply()

                startHeartbeat()
                saveAccount(ctx, password)
                updatePayUrl(json)
                val trialWarning = json.optString("trial_warning", "").takeIf { it.isNotEmpty() }
                // pay_url wins over account_url; both blank gives null.
                val serverPayUrl = json.optString("pay_url", "").ifBlank { json.optString("account_url", "") }.ifBlank { null }
                LoginResult(ok = true, payUrl = serverPayUrl, trialWarning = trialWarning, expired = needsPayment, vlessLink = vlessLink)
            } else {
                updatePayUrl(json)
                val err = json.optString("error", "Ошибка авторизации")
                val serverPayUrl = json.optString("pay_url", "").ifBlank { json.optString("account_url", "") }.ifBlank { null }
                val needsVerification = json.optBoolean("needs_verification", false)
                LoginResult(ok = false, error = err, payUrl = serverPayUrl, needsVerification = needsVerification)
            }
        } catch (e: Exception) {
            LoginResult(ok = false, error = "Ошибка: ${e.message}")
        }
    }

    // Registers this device without credentials; the server issues a token bound to the device id.
    fun provisionAnonymous(ctx: Context): LoginResult {
        // Registration always resets the client type to "android", as credential login does.
        clientType = "android"
        val deviceId = getOrCreateDeviceId(ctx)
        val body = JSONObject().apply {
            put("device_id", deviceId)
            put("platform", "android")
            put("client_version", CLIENT_VERSION)
        }.toString()
        // A null result means no host answered; an answer with ok false is reported with the
        // server's error text.
        val resBody = postJson("/api/auth/device_register", 5000, body)
            ?: return LoginResult(ok = false, error = "Нет подключения к серверу")
        return try {
            val json = JSONObject(resBody)
            if (!json.optBoolean("ok", false)) {
                LoginResult(ok = false, error = json.optString("error", "Не удалось создать аккаунт"))
            } else {
                token = json.getString("token")
                // The login may be empty for a device account; only the token is required.
                login = json.optString("login", "")
                isDev = false
                loggedIn = true
                updatePayUrl(json)
                expiryDateTs = json.optLong("expiry_date", 0)
                // Expired when the server says so or the expiry date lies in the past; example:
                // expiry_date 100 with now at 200 gives expired, and 0 means no date.
                subExpired = json.optBoolean("expired", false) ||
                    (expiryDateTs in 1..(System.currentTimeMillis()/1000))
                applyServerResponse(ctx, json)

                val prefs = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                // The stored password is empty, so silentRelogin, which needs a non-empty
                // password, cannot renew this session.
                prefs.edit()
                    .putString("auth_token", token)
                    .putString("auth_login", login)
                    .putString("auth_pass", "")
                    .putBoolean("is_dev", false)
                    .putString("client_type", clientType)
                    .putString("pass_hash_cache", "")
                    .putLong("expiry_date_ts", expiryDateTs)
                    .putBoolean("sub_expired", subExpired)
                    .commit()

                // Best-effort link refresh and heartbeat start; failures do not fail the registration.
                try { refreshVlessLink(ctx, null) } catch (_: Exception) {}
                try { startHeartbeat() } catch (_: Exception) {}

                LoginResult(ok = true)
            }
        } catch (e: Exception) {
            LoginResult(ok = false, error = "Ошибка ответа сервера")
        }
    }

    /**
     * Reads the JSON list written by saveAccount and logout; an entry without login or pass
     * throws, ending the loop with the accounts read before it kept.
     */
    fun getSavedAccounts(context: Context): ArrayList<SavedAccount> {
        val prefs = context.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        val raw = prefs.getString("saved_accounts", "[]") ?: "[]"
        val list = ArrayList<SavedAccount>()
        try {
            val arr = JSONArray(raw)
            for (idx in 0 until arr.length()) {
                val obj = arr.getJSONObject(idx)
                val savedLogin = obj.getString("login")
                val savedPass = obj.getString("pass")
                val savedIsDev = obj.optBoolean("is_dev", false)
                list.add(SavedAccount(savedLogin, savedPass, savedIsDev))
            }
        } catch (_: Exception) {}
        return list
    }

    fun getServerList(): ArrayList<Triple<String, String, Boolean>> {
        val list = ArrayList<Triple<String, String, Boolean>>()
        // The list is read once into a local, so a concurrent refresh replacing cachedServers does
        // not change this pass.
        val servers = cachedServers
        if (servers == null) {
            val fallback = FALLBACK_SERVERS
            Log.i("AuthHelper", "getServerList: using ${if (vpnScheme == "v2") "V2" else "legacy"} FALLBACK (${fallback.size} servers) — cachedServers is null")
            return fallback.filterTo(ArrayList()) { !isRouteUnavailable(it.first) }
        }
        // getJSONObject and getString throw on a malformed entry; the exception reaches the
        // caller, which is why several callers wrap this call in try.
        for (idx in 0 until servers.length()) {
            val obj = servers.getJSONObject(idx)
            val id = obj.getString("id")
            // Filters in order: hidden ids, unavailable routes, WARP ids, and names containing the
            // reserve marker.
            if (HIDDEN_SERVER_IDS.contains(id)) continue
            if (isRouteUnavailable(id) || WarpRoute.isWarpId(id)) continue
            val name = obj.getString("name")
            if (name.contains("резерв", ignoreCase = true)) continue
            // Skip servers that only offer banned links.
            val links = obj.optJSONArray("vless_links")
            // A server with links is dropped only when none is usable and at least one is blocked;
            // a server with no usable link and no blocked one still stays.
            if (links != null && ProxyLinkFilter.firstUsableLink(links) == null &&
                (0 until links.length()).any { ProxyLinkFilter.isBlockedVlessLink(links.optString(it)) }) continue
            list.add(Triple(id, name, obj.optBoolean("default", false)))
        }
        Log.i("AuthHelper", "getServerList: ${list.size} servers from API cache")
        if (!isRemoteWarpAvailable()) {
            return list.filterTo(ArrayList()) { !WarpRoute.isWarpId(it.first) }
        }
        // A single "warp_remote" entry goes where the first WARP id would be, or at the end when
        // none is in the list; since WARP ids were skipped above, it ends up appended.
        val result = ArrayList<Triple<String, String, Boolean>>(list.size + 1)
        var warpAdded = false
        for (server in list) {
            if (WarpRoute.isWarpId(server.first)) {
                if (!warpAdded) {
                    result.add(Triple("warp_remote", "WARP (сервер)", false))
                }
                warpAdded = true
                continue
            }
            result.add(server)
        }
        if (!warpAdded) {
            result.add(Triple("warp_remote", "WARP (сервер)", false))
        }
        return result
    }

    fun isSnapshotValid(ctx: Context, snapshot: NetworkSnapshot, sessionGeneration: Int, isCancelled: () -> Boolean): Boolean {
        // All of these must hold: thread not interrupted, not cancelled, same selection
        // generation, auto mode on, and the selected server still the one captured in the
        // snapshot.
        if (!Thread.currentThread().isInterrupted && !isCancelled() &&
            snapshot.selectionGeneration == serverSelectionGeneration.get() && isServerAuto(ctx) &&
            selectedServer == snapshot.serverId) {
            // Tunnel checks: no transition running, same session and route generations, and a
            // snapshot taken while a network existed.
            if (!TunnelController.isTransitioning() && TunnelController.sessionGeneration.get() == sessionGeneration &&
                TunnelController.routeGeneration.get() == snapshot.routeGeneration && snapshot.networkKey.isNotEmpty()) {
                // Network handle and transport must both match, so switching Wi-Fi networks or
                // moving to mobile data invalidates the snapshot.
                if (currentNetworkKey(ctx) == Pair(snapshot.networkKey, snapshot.transport)) {
                    return true
                }
            }
        }
        return false
    }

    fun isSnapshotCurrent(context: Context, snapshot: NetworkSnapshot, isCancelled: () -> Boolean): Boolean {
        return isSnapshotValid(context, snapshot, snapshot.sessionGeneration, isCancelled)
    }

    fun isServerAuto(ctx: Context): Boolean {
        // Auto server selection is on by default until the user turns it off.
        return ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getBoolean("server_auto", true)
    }

    fun isRouteUnavailable(id: String): Boolean {
        // Every WARP id variant maps to "warp_remote" and other ids are lowercased, matching the
        // lowercase ids parseUnavailableRoutes stores.
        val key = if (WarpRoute.isWarpId(id)) "warp_remote" else id.lowercase(Locale.ROOT)
        return unavailableRouteIds.contains(key)
    }

    fun setAppliedVpnScheme(context: Context, scheme: String) {
        // Any value other than "v2" is stored as "legacy"; commit writes synchronously.
        appliedVpnScheme = if (scheme != "v2") "legacy" else "v2"
        context.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit()
            .putString("applied_vpn_scheme", appliedVpnScheme).commit()
    }

    // Absolute account/payment URL with the session token appended.
    fun getAccountUrl(path: String?): String {
        // Examples: null path with empty payUrl becomes "/account"; a value like "pay" without
        // slash or scheme also becomes "/account".
        var target = path?.trim() ?: ""
        if (target.isBlank()) target = payUrl
        if (!target.startsWith("http://") && !target.startsWith("https://") && !target.startsWith("/")) {
            target = "/account"
        }
        // Example: "/account" with token "abc" becomes "/account?token=abc"; a target already
        // holding "?x=1" gets "&token=abc", and one that already has token= is left alone.
        if (token.isNotEmpty() && !target.contains("token=")) {
            target = target + (if (target.contains("?")) "&" else "?") + "token=" + URLEncoder.encode(token, "UTF-8")
        }
        val trimmed = target.trim()
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            val normalized = if (trimmed.isEmpty() || trimmed == "/") "" else if (trimmed.startsWith("/")) trimmed else "/$trimmed"
            return getBaseUrl() + normalized
        }
        // Absolute URLs on the API domains are rewritten to the first API host; other absolute
        // URLs come back unchanged.
        return expandApiUrl(trimmed).firstOrNull() ?: trimmed
    }

    fun scheduleVlessRefresh(ctx: Context, serverId: String) {
        // Example: a call at 0 s starts a refresh, calls at 30 s are skipped, and a call at 61 s
        // starts another only if the first thread has finished.
        val now = System.currentTimeMillis()
        val shouldStart: Boolean
        synchronized(refreshLock) {
            // The time is taken when the refresh is scheduled, not when it finishes, so a slow
            // refresh still counts toward the cooldown.
            if (!vlessRefreshInFlight && now - lastVlessRefreshAt >= REFRESH_COOLDOWN_MS) {
                vlessRefreshInFlight = true
                lastVlessRefreshAt = now
                shouldStart = true
            } else {
                shouldStart = false
            }
        }
        if (!shouldStart) return
        // The thread is a daemon, so it does not keep the process alive; errors are swallowed and
        // the in-flight flag is cleared in finally.
        thread(isDaemon = true, name = "vless-refresh") {
            try {
                refreshVlessLink(ctx, serverId)
            } catch (_: Exception) {
            } finally {
                vlessRefreshInFlight = false
            }
        }
    }

    fun fetchApiData(): String? {
        // Sends client_type "tv" and a fixed version whatever clientType holds; 3-second timeout
        // per host.
        val body = JSONObject().put("token", token).put("client_type", "tv").put("client_version", "2.0.0")
            .toString()
        return postJson("/api/data", 3000, body)
    }

    // Logs in again with the stored credentials.
    fun silentRelogin(context: Context): Boolean {
        // reloginLock serialises concurrent relogins from the refresh paths, so only one login
        // request runs at a time.
        synchronized(reloginLock) {
            try {
                val prefs = context.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                val savedLogin = prefs.getString("auth_login", "") ?: ""
                val savedPass = prefs.getString("auth_pass", "") ?: ""
                // Needs a stored login and password; a successful login must also leave a
                // non-empty token, which the offline dev path may not.
                if (savedLogin.isNotEmpty() && savedPass.isNotEmpty() &&
                    loginWithCredentials(context, savedLogin, savedPass).ok && token.isNotEmpty()) {
                    return true
                }
            } catch (_: Exception) {}
        }
        return false
    }

    fun rememberApiAuthority(absoluteUrl: String) {
        // Examples: port 8443 on either domain gives that host with ":8443", another explicit port
        // other than 443 gives host:port, and the default port gives the bare host.
        var authority = "vpn-service.example"
        try {
            val url = URL(absoluteUrl.trim())
            val host = (url.host ?: "").lowercase(Locale.ROOT)
            if (host == "vpn-service.example" || host == "vpn-mirror.example") {
                // Only the two authorities setApiAuthority accepts take effect; a mirror authority
                // or another port is passed on but leaves the stored choice unchanged.
                if (url.port == 8443) {
                    authority = if (host == "vpn-mirror.example") "vpn-mirror.example:8443" else "vpn-service.example:8443"
                } else if (url.port > 0 && url.port != 443) {
                    authority = "$host:${url.port}"
                } else if (host == "vpn-mirror.example") {
                    authority = "vpn-mirror.example"
                }
                setApiAuthority(authority)
            }
        } catch (_: Exception) {}
    }

    fun updatePayUrl(json: JSONObject) {
        // pay_url wins over account_url; an empty value keeps the previous payUrl.
        val url = json.optString("pay_url", "").ifBlank { json.optString("account_url", "") }.trim()
        if (url.isNotEmpty()) payUrl = url
    }

    fun postTokenAsync(path: String) {
        if (token.isEmpty()) return
        // The token is read before the thread starts, so a logout meanwhile does not change what
        // is sent; the answer is ignored.
        val currentToken = token
        thread {
            postJson(path, 5000, JSONObject().put("token", currentToken).toString())
        }
    }

    fun saveAccount(context: Context, password: String) {
        // Needs a non-empty login and password, so device accounts without a password are not
        // listed.
        if (login.isEmpty() || password.isEmpty()) return
        val prefs = context.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        val accounts = getSavedAccounts(context).toMutableList()
        // The same login is removed first and put at the front, so the list has no duplicates and
        // the latest account comes first.
        accounts.removeAll { it.login == login }
        accounts.add(0, SavedAccount(login, password, isDev))
        val arr = JSONArray()
        for (account in accounts) {
            val obj = JSONObject()
            obj.put("login", account.login)
            obj.put("pass", account.pass)
            obj.put("is_dev", account.isDev)
            arr.put(obj)
        }
        prefs.edit().putString("saved_accounts", arr.toString()).commit()
    }

    // Applies a scheme change from the server once, unless it is already in effect.
    fun applyRemoteSchemeIfNeeded(ctx: Context) {
        // routeMode is looked up but not used by the decision below.
        val storedMode = ctx.getSharedPreferences("apk_auto_route_v1", Context.MODE_PRIVATE).getString("mode_v1", null)
        val routeMode = RouteMode.values().firstOrNull { it.persisted == storedMode }
        val vpnActive = AntiblockVpnService.isRunning || TunnelController.running
        val cacheUpToDate = cachedVpnScheme == vpnScheme
        val applied = !vpnActive || appliedVpnScheme == vpnScheme
        // Returns when the cached links match the assigned scheme and the running VPN, if any,
        // already uses it, or when another apply thread is already scheduled.
        if (cacheUpToDate && applied || !schemeApplyScheduled.compareAndSet(false, true)) return
        val appCtx = ctx.applicationContext
        // Runs off the caller's thread because refreshVlessLink does network I/O and may try a
        // silent relogin.
        thread(name = "remote-scheme-apply") {
            try {
                // setAppliedVpnScheme runs once refreshVlessLink returns, even when it returned
                // null; only an exception skips it.
                refreshVlessLink(appCtx, null)
                setAppliedVpnScheme(appCtx, vpnScheme)
            } catch (_: Exception) {
            } finally {
                schemeApplyScheduled.set(false)
            }
        }
    }

    // Prefixes a country flag unless the name already starts with an emoji.
    fun flagEmoji(name: String): String = withCountryFlag(name)

    fun switchServer(ctx: Context, serverId: String) = selectServer(ctx, serverId)

    fun withCountryFlag(name: String): String {
        // A name whose first code point is 126976 or higher is returned unchanged.
        if (name.isNotEmpty() && name.codePointAt(0) >= 126976) return name
        val key = name.lowercase(Locale.ROOT).trim()
        // Branches are checked in order and the first match sets the prefix; two-letter codes must
        // match the whole key, longer words may appear anywhere, and an unknown name gets no
        // prefix.
        val flag = when {
            key == "nl" || key.contains("нидер") || key.contains("netherl") -> "\ud83c\uddf3\ud83c\uddf1 "
            key == "tr" || key.contains("турц") || key.contains("turk") -> "\ud83c\uddf9\ud83c\uddf7 "
            key.contains("рф") || key.contains("росс") || key.contains("russia") -> "\ud83c\uddf7\ud83c\uddfa "
            key == "fi" || key.contains("финл") || key.contains("finl") -> "\ud83c\uddeb\ud83c\uddee "
            key == "de" || key.contains("герм") || key.contains("germ") -> "\ud83c\udde9\ud83c\uddea "
            key == "us" || key.contains("сша") -> "\ud83c\uddfa\ud83c\uddf8 "
            else -> ""
        }
        return flag + name
    }

    fun hasRemoteWarp(array: JSONArray): Boolean {
        // Entries that are not objects are skipped; an id in any of the three spellings or a type
        // of "warp_remote" counts.
        for (idx in 0 until array.length()) {
            val obj = array.optJSONObject(idx) ?: continue
            val id = obj.optString("id").trim().lowercase(Locale.ROOT)
            if (id == "warp_remote" || id == "warp-remote" || id == "warpremote" ||
                obj.optString("type").equals("warp_remote", ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    fun isAutoRouteAllowed(ctx: Context): Boolean {
        // A forced VLESS URI turns auto routing off entirely.
        if (FORCED_VLESS_URI.isBlank()) {
            val autoEnabled = isServerAuto(ctx)
            val selectedId = selectedServer.trim().lowercase(Locale.ROOT)
            val selectedIsWarp = selectedId == "warp_remote" || selectedId == "warp-remote" || selectedId == "warpremote"
            // Auto routing needs an active network; without one the method returns false.
            if (autoEnabled && (NetworkState.snapshot(ctx).network != null)) {
                val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                // Any active bypass state blocks auto routing: the tunnel bypassing, the BYPASS
                // connection mode, a stored mode of 13, or any of the three bypass flags.
                if (!TunnelController.isBypassing() &&
                    ModeState.currentMode != ConnectionMode.BYPASS &&
                    prefs.getInt("mode", 11) != 13 &&
                    !prefs.getBoolean("bypass_mode_sticky", false) &&
                    !prefs.getBoolean("bypass_session_active", false) &&
                    !prefs.getBoolean("bypass_manual_forced", false)) {
                    return true
                }
            }
        }
        return false
    }

    fun startHeartbeat() {
        if (!loggedIn) {
            val ctx = appContext
            if (ctx != null) {
                val storedMode = ctx.getSharedPreferences("apk_auto_route_v1", Context.MODE_PRIVATE).getString("mode_v1", null)
                val routeMode = RouteMode.values().firstOrNull { it.persisted == storedMode }
            }
        }
        val heartbeat: Thread
        // The running flag is set inside the lock before the thread exists, so a second caller
        // returns at once and only one loop starts.
        synchronized(heartbeatLock) {
            if (heartbeatRunning) return
            heartbeatRunning = true
            // The loop beats at once, then every 60 seconds, while the flag is set; failures of
            // one beat are swallowed and the next beat still runs.
            heartbeat = Thread {
                while (heartbeatRunning && !Thread.currentThread().isInterrupted) {
                    try { doHeartbeat(appContext) } catch (_: Exception) {}
                    // An interrupt during sleep, as sent by logout, ends the loop.
                    try { Thread.sleep(60_000L) } catch (_: InterruptedException) { break }
                }
            }
            heartbeat.isDaemon = true
            heartbeat.name = "auth-heartbeat"
            heartbeatThread = heartbeat
        }
        // Started outside the lock; the field already points at it, so logout can interrupt it.
        heartbeat.start()
    }

    fun parseUnavailableRoutes(json: JSONObject): LinkedHashSet<String>? {
        // null when the key is missing, so updateRouteAvailability keeps the previous set; an
        // empty array gives an empty set and clears it.
        val arr = json.optJSONArray("unavailable_routes") ?: return null
        val result = LinkedHashSet<String>()
        for (idx in 0 until arr.length()) {
            // Only object entries with a non-blank id count; ids are lowercased to match
            // isRouteUnavailable.
            val id = arr.optJSONObject(idx)?.optString("id")?.lowercase(Locale.ROOT)?.takeUnless { it.isBlank() }
            if (id != null) result.add(id)
        }
        return result
    }

    // (network handle, transport) of the active network; the handle is empty without a network.
    fun currentNetworkKey(context: Context): Pair<String, String> {
        val active = NetworkState.snapshot(context)
        val transport = active.transport
        // Without a network the handle is "", which snapshots and picks treat as invalid.
        val network = active.network ?: return Pair("", transport)
        return Pair(network.networkHandle.toString(), transport)
    }

    fun findVlessLink(context: Context, serverId: String): String {
        // Unavailable routes give no link; otherwise the stored links win over the server list.
        if (isRouteUnavailable(serverId)) return ""
        val cached = getCachedVlessLink(context, serverId)
        if (!cached.isBlank()) return cached
        val servers = cachedServers ?: return ""
        for (idx in 0 until servers.length()) {
            val obj = servers.optJSONObject(idx)
            // Ids are compared exactly, case-sensitive; the first matching entry decides, and its
            // first usable link is returned.
            if (obj == null || obj.optString("id") != serverId) continue
            val links = obj.optJSONArray("vless_links") ?: return ""
            for (linkIdx in 0 until links.length()) {
                val link = links.optString(linkIdx, "")
                if (ProxyLinkFilter.isUsableLink(link)) return link
            }
            return ""
        }
        return ""
    }

    fun getCachedVlessLink(ctx: Context, serverId: String): String {
        if (isRouteUnavailable(serverId)) return ""
        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // Order: the server's own stored link, then the current link if it belongs to this server,
        // then the last good link if it was saved for this server.
        val own = prefs.getString("vless_uri_$serverId", "") ?: ""
        if (ProxyLinkFilter.isUsableLink(own) && (serverId != "pi" || ProxyLinkFilter.isUsableLink(own))) return own
        val current = prefs.getString("vless_uri", "") ?: ""
        val currentServer = prefs.getString("vless_uri_server", "") ?: ""
        if (currentServer == serverId && ProxyLinkFilter.isUsableLink(current) &&
            (serverId != "pi" || ProxyLinkFilter.isUsableLink(current))) return current
        val lastGood = prefs.getString("vless_last_good", "") ?: ""
        val lastGoodServer = prefs.getString("vless_last_good_server", "") ?: ""
        if (lastGoodServer == serverId && ProxyLinkFilter.isUsableLink(lastGood)) return lastGood
        return ""
    }

    fun isDevAdminSession(): Boolean {
        // Needs all three: logged in, dev flag and the admin login.
        return loggedIn && isDev && login.trim().equals("admin", ignoreCase = true)
    }

    /**
     * The route must be offered and not listed as unavailable.
     */
    fun isRemoteWarpAvailable(): Boolean = remoteWarpOffered && !isRouteUnavailable("warp_remote")

    fun hasWarpRoute(): Boolean = isRemoteWarpAvailable()

    fun getSelectedServerId(): String = selectedServer

    /**
     * The JvmName avoids a clash with the getter of cachedServers, which the JVM also names
     * getCachedServers.
     */
    @JvmName("cachedServerList") fun getCachedServers(): JSONArray? = cachedServers

    // Auto route as the TV connect task names it: the snapshot before picking, the pick, applying it, and the check that the snapshot still holds.
    fun shouldAutoRoute(ctx: Context): Boolean = isAutoRouteAllowed(ctx)

    fun currentRoute(ctx: Context): NetworkSnapshot = takeNetworkSnapshot(ctx)

    /**
     * The callbacks return Any; only a Boolean true counts as cancelled, any other value means
     * keep going.
     */
    fun selectAutoRoute(ctx: Context, cancelled: () -> Any): AutoExitSelection? = pickAutoServer(ctx) { cancelled() == true }

    fun tryAutoRoute(ctx: Context, pick: AutoExitSelection, cancelled: () -> Any): Boolean = applyAutoPick(ctx, pick) { cancelled() == true }

    fun isRouteValid(ctx: Context, route: NetworkSnapshot, baseEpoch: Int, cancelled: () -> Any): Boolean =
        isSnapshotValid(ctx, route, baseEpoch, { cancelled() == true })

    fun selectedServer(ctx: Context): String = selectedServer

    /** The link of [serverId] from the cached server list. */
    fun buildVlessUri(ctx: Context, serverId: String): String = findVlessLink(ctx, serverId)

    // Admin sessions never expire: clear the expiry state.
    fun applyExpiryState(persist: Boolean) {
        // Non-admin sessions keep their expiry state unchanged.
        if (!isAdmin) return
        subExpired = false
        if (daysLeft == 0) daysLeft = -1
        // Example: expiry 1000 with now at 2000 is a past date and is reset to 0, so later checks
        // see no date.
        if (expiryDateTs > 0L && System.currentTimeMillis() / 1000 > expiryDateTs) expiryDateTs = 0L
        if (persist) {
            appContext?.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                ?.edit()?.putBoolean("sub_expired", false)?.putLong("expiry_date_ts", expiryDateTs)?.apply()
        }
    }

    fun logout(context: Context) {
        val oldHeartbeat: Thread?
        synchronized(heartbeatLock) {
            // The heartbeat is stopped first, so no beat sends the old token after it is cleared.
            heartbeatRunning = false
            oldHeartbeat = heartbeatThread
            heartbeatThread = null
        }
        // Interrupt wakes the loop from its sleep, which then ends.
        oldHeartbeat?.interrupt()
        val prefs = context.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val oldToken = token
        // The stored login and password are read before they are removed below.
        val savedLogin = prefs.getString("auth_login", "") ?: ""
        val savedPass = prefs.getString("auth_pass", "") ?: ""
        // Keep the account in the saved list so it can be picked again.
        if (savedLogin.isNotEmpty() && savedPass.isNotEmpty()) {
            val savedIsDev = prefs.getBoolean("is_dev", false)
            val accounts = getSavedAccounts(context).toMutableList()
            accounts.removeAll { it.login == savedLogin }
            accounts.add(0, SavedAccount(savedLogin, savedPass, savedIsDev))
            val arr = JSONArray()
            for (account in accounts) {
                val obj = JSONObject()
                obj.put("login", account.login)
                obj.put("pass", account.pass)
                obj.put("is_dev", account.isDev)
                arr.put(obj)
            }
            editor.putString("saved_accounts", arr.toString())
        }
        // device_id, selected_server, cached servers, pass_hash_cache and the expiry keys stay; a
        // failed commit is only logged and the in-memory state is still reset.
        if (!editor.remove("auth_token").remove("is_dev").remove("vpn_scheme").remove("cached_vpn_scheme")
                .remove("applied_vpn_scheme").remove("can_switch_scheme").remove("client_type")
                .remove("auth_login").remove("auth_pass").commit()) {
            Log.w("AuthHelper", "Local logout state was not persisted")
        }
        token = ""
        login = ""
        isDev = false
        loggedIn = false
        vpnScheme = "legacy"
        cachedVpnScheme = "legacy"
        appliedVpnScheme = "legacy"
        canSwitchScheme = false
        clientType = "android"
        // Runs only when a token existed, with the old token; logging out without a session sends
        // nothing.
        if (oldToken.isNotEmpty()) {
            thread(block = RemoteLogTask(oldToken, 0))
        }
    }

    // Expands a URL on the API domains to one URL per API host; other URLs are returned as is.
    fun expandApiUrl(absoluteUrl: String): List<String> {
        val trimmed = absoluteUrl.trim()
        // Blank input gives an empty list, so getAccountUrl then keeps its own value.
        if (trimmed.isEmpty()) return emptyList()
        return try {
            val url = URL(trimmed)
            val host = (url.host ?: "").lowercase(Locale.ROOT)
            // Subdomains of both API domains count too; any other host is returned as a single URL
            // unchanged.
            if (host != "vpn-service.example" && !host.endsWith(".vpn-service.example") &&
                host != "vpn-mirror.example" && !host.endsWith(".vpn-mirror.example")) {
                return listOf(trimmed)
            }
            val path = (url.path ?: "/").ifEmpty { "/" }
            val query = url.query?.let { "?$it" } ?: ""
            buildApiUrls(path + query)
        } catch (_: Exception) {
            listOf(trimmed)
        }
    }

    fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        // A failing or missing ANDROID_ID lookup becomes "".
        var deviceId = prefs.getString("device_id", "") ?: ""
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, "android_id") ?: ""
        } catch (_: Exception) { "" }
        // A new id is made when none is stored, the stored one is "android-unknown", lacks the
        // "android-" prefix, or equals "android-" plus ANDROID_ID; only ids from the random form
        // below are kept.
        if (deviceId.isEmpty() || deviceId == "android-unknown" || !deviceId.startsWith("android-") ||
            androidId.isNotEmpty() && deviceId == "android-$androidId") {
            // "android-" plus 32 hex characters of a random UUID, persisted with apply.
            deviceId = "android-" + UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("device_id", deviceId).apply()
        }
        return deviceId
    }

    fun isUsableFor(link: String, serverId: String): Boolean {
        return !isRouteUnavailable(serverId) && ProxyLinkFilter.isUsableLink(link) &&
            (serverId != "pi" || ProxyLinkFilter.isUsableLink(link))
    }

    @Synchronized
    fun init(ctx: Context) {
        // The application context is kept rather than the caller's, so a short-lived caller
        // context is not held.
        appContext = ctx.applicationContext
        val prefs = ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        selectedServer = prefs.getString("selected_server", "vps2b") ?: "vps2b"
        // A stored "usa4" is moved to "usa3" and written back.
        if (selectedServer == "usa4") {
            selectedServer = "usa3"
            prefs.edit().putString("selected_server", selectedServer).apply()
        }
        token = prefs.getString("auth_token", "") ?: ""
        login = prefs.getString("auth_login", "") ?: ""
        isDev = prefs.getBoolean("is_dev", false)
        // Each scheme defaults to the one before it when absent: cached to vpnScheme, applied to
        // cached, all normalised to "v2" or "legacy".
        vpnScheme = if (prefs.getString("vpn_scheme", "legacy") == "v2") "v2" else "legacy"
        cachedVpnScheme = if (prefs.getString("cached_vpn_scheme", vpnScheme) == "v2") "v2" else "legacy"
        appliedVpnScheme = if (prefs.getString("applied_vpn_scheme", cachedVpnScheme) == "v2") "v2" else "legacy"
        canSwitchScheme = prefs.getBoolean("can_switch_scheme", false)
        clientType = prefs.getString("client_type", "android") ?: "android"
        subExpired = prefs.getBoolean("sub_expired", false)
        expiryDateTs = prefs.getLong("expiry_date_ts", 0L)
        val storedAuthority = prefs.getString("api_authority", null)
        val authorityTs = prefs.getLong("api_authority_ts", 0L)
        // The same 30-minute freshness as getApiHosts: an authority stored 1800000 ms ago or more
        // is ignored.
        if (storedAuthority != null && !storedAuthority.isBlank() &&
            (storedAuthority == "vpn-service.example" || storedAuthority == "vpn-service.example:8443") &&
            System.currentTimeMillis() - authorityTs < 1800000L) {
            apiHost = storedAuthority
        }
        // A past expiry date marks a non-admin session expired even while offline, with 0 days
        // shown.
        if (expiryDateTs > 0L && System.currentTimeMillis() / 1000 > expiryDateTs && !isAdmin) {
            subExpired = true
        }
        if (subExpired && !isAdmin) {
            daysLeft = 0
        }
        applyExpiryState(true)
        // The session counts as logged in only when a token was stored.
        loggedIn = token.isNotEmpty()
        val routeIds = prefs.getStringSet("unavailable_route_ids", emptySet())
        unavailableRouteIds = (routeIds ?: emptySet()).toSet()
        remoteWarpOffered = prefs.getBoolean("remote_warp_offered", false)
        // Loaded only when nothing is cached yet, and only for text starting with "["; a parse
        // error leaves it null.
        if (cachedServers == null) {
            try {
                val json = prefs.getString("cached_servers_json", "") ?: ""
                if (json.startsWith("[")) {
                    cachedServers = JSONArray(json)
                }
            } catch (_: Exception) {}
        }
    }

    // An auto pick is valid only while network, generations and link are unchanged and it is at most 15 s old.
    fun isPickStillValid(ctx: Context, pick: AutoExitSelection, isCancelled: () -> Boolean): Boolean {
        // All current values are read first, then compared with the values recorded in the pick.
        val (networkKey, transport) = currentNetworkKey(ctx)
        val currentLink = findVlessLink(ctx, pick.serverId)
        val sessionGen = TunnelController.sessionGeneration.get()
        val pickGen = autoPickGeneration.get()
        val now = SystemClock.elapsedRealtime()
        var stale = true
        // Auto routing must still be allowed, the tunnel idle and its route generation equal to
        // the pick's stopSerial, and the server still in the visible list.
        if (!Thread.currentThread().isInterrupted && !isCancelled() && isAutoRouteAllowed(ctx) &&
            !TunnelController.isTransitioning() && TunnelController.routeGeneration.get() == pick.stopSerial) {
            val servers = getServerList()
            if (servers.isNotEmpty() && servers.any { it.first == pick.serverId }) {
                stale = false
            }
        }
        // The pick's link must still be the stored one, and the network, session generation and
        // pick generation must all match.
        if (!stale && pick.uri == currentLink && pick.networkKey.isNotEmpty() && pick.networkKey == networkKey &&
            pick.transport == transport && pick.baseEpoch == sessionGen && pick.generation == pickGen) {
            val pickedAt = pick.measuredAtMs
            // Example: measured at 10000 ms, still valid at 24000 ms and stale at 26000 ms; a
            // clock value before the measurement also fails.
            if (now >= pickedAt && now - pickedAt <= 15000L) {
                return true
            }
        }
        return false
    }

    fun pickAutoServer(ctx: Context, isCancelled: () -> Boolean): AutoExitSelection? {
        // Auto routing must be allowed and the caller not cancelled before the in-flight flag is
        // taken.
        if (!isAutoRouteAllowed(ctx) || isCancelled()) return null
        val inFlight = autoPickInFlight
        // A concurrent pick returns null rather than waiting for the running one.
        if (!inFlight.compareAndSet(false, true)) return null
        // Bumping the generation at start invalidates any earlier pick, even if this run returns
        // null.
        val pickGeneration = autoPickGeneration.incrementAndGet()
        try {
            val (networkKey, transport) = currentNetworkKey(ctx)
            val sessionGen = TunnelController.sessionGeneration.get()
            val routeGen = TunnelController.routeGeneration.get()
            // Without a network or during a tunnel transition no probe runs; finally still clears
            // the in-flight flag.
            if (networkKey.isEmpty() || TunnelController.isTransitioning()) return null
            val isStale = StaleCheck(isCancelled, pickGeneration, ctx, routeGen, sessionGen, networkKey, transport)
            val serverIds = getServerList().map { it.first }
            val candidates = AutoExitPolicy.candidates(serverIds.toSet()) { id -> findVlessLink(ctx, id) }
            // Preferred ids come first in this order and all others after them; the sort is
            // stable, so e.g. [vps2b, de2, nl] becomes [nl, vps2b, de2].
            val preferred = listOf("nl", "usa3", "vps2", "vps2b")
            val ordered = candidates.sortedWith(compareBy<AutoExitPolicy.Candidate> { candidate ->
                preferred.indexOf(candidate.serverId).let { if (it < 0) preferred.size else it }
            })
            if (ordered.isEmpty()) return null
            // The prober gets the stale check and a network-present check; null from it ends the
            // pick.
            val result = exitProber.pickFastest(ordered, networkKey, transport, isStale) {
                (NetworkState.snapshot(ctx).network != null)
            } ?: return null
            val best = result.candidate
            val pick = AutoExitSelection(
                best.serverId, best.uri, result.httpsMs, networkKey, transport,
                sessionGen, pickGeneration, SystemClock.elapsedRealtime(), routeGen
            )
            // The fresh pick is checked once more, so a network or generation change during
            // probing returns null.
            return if (isPickStillValid(ctx, pick, isCancelled)) pick else null
        } catch (_: Exception) {
            return null
        } finally {
            // Cleared in finally, so a failed or aborted pick does not block later ones.
            inFlight.set(false)
        }
    }

    // Fetches /api/data (re-logging in silently if needed) and stores the link for the server.
    fun refreshVlessLink(ctx: Context, serverId: String?): String? {
        val storedMode = ctx.getSharedPreferences("apk_auto_route_v1", Context.MODE_PRIVATE).getString("mode_v1", null)
        val routeMode = RouteMode.values().firstOrNull { it.persisted == storedMode }
        // Without a token a silent relogin must succeed first; a device account without a password
        // fails here.
        if (token.isEmpty()) {
            Log.w("AuthHelper", "refreshVlessLink: токен пуст — пробую восстановить сессию")
            val app = appContext
            if (app == null || !silentRelogin(app)) return null
        }
        // A null response means no host answered; after a relogin the request is sent once more.
        var response = fetchApiData()
        if (response == null) {
            val app = appContext
            if (app != null && silentRelogin(app)) {
                response = fetchApiData()
            }
            if (response == null) {
                Log.w("AuthHelper", "refreshVlessLink: /api/data недоступен (сеть?)")
                return null
            }
        }
        // A reply that is blank, not JSON or not ok is treated as an expired session.
        val responseOk = try {
            !response.isBlank() && JSONObject(response).optBoolean("ok", false)
        } catch (_: Exception) { false }
        // One relogin and one retry; a second failure returns null.
        if (!responseOk) {
            Log.w("AuthHelper", "/api/data -> not ok (сессия протухла?), пробую тихий релогин")
            val app = appContext
            if (app == null || !silentRelogin(app)) {
                Log.w("AuthHelper", "тихий релогин не прошёл (нет кредов / сеть)")
                return null
            }
            response = fetchApiData() ?: return null
            Log.i("AuthHelper", "тихий релогин удался, /api/data повторён")
        }
        try {
            val json = JSONObject(response)
            if (json.optBoolean("ok", false)) {
                applyServerResponse(ctx, json)
                // The lookup and writes run under this object's lock, the same one used by
                // selectServer and applyServerResponse.
                synchronized(this) {
                    // A blank serverId means the selected server.
                    val targetId = serverId?.takeUnless { it.isBlank() } ?: selectedServer
                    if (isRouteUnavailable(targetId)) return null
                    val servers = json.optJSONArray("servers")
                    val links: JSONArray?
                    if (servers != null) {
                        cachedServers = servers
                        try {
                            val list = getServerList()
                            // Runs after applyServerResponse, so the list already reflects this
                            // response; in auto mode a vanished selection moves to the default
                            // entry or the first one.
                            if (list.isNotEmpty() && list.none { it.first == selectedServer } && isServerAuto(ctx)) {
                                val fallback = list.firstOrNull { it.third }?.first ?: list.first().first
                                Log.w("AuthHelper", "selected server '$selectedServer' исчез из списка → переключаю на '$fallback'")
                                selectServer(ctx, fallback)
                            }
                        } catch (_: Exception) {}
                        try {
                            ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit()
                                .putString("cached_servers_json", servers.toString()).apply()
                        } catch (_: Exception) {}
                        // Ids are compared exactly; when the target is missing the result is null
                        // rather than another server's link.
                        var found: JSONArray? = null
                        for (idx in 0 until servers.length()) {
                            val obj = servers.getJSONObject(idx)
                            if (obj.getString("id") == targetId) {
                                found = obj.optJSONArray("vless_links")
                                break
                            }
                        }
                        if (found == null) {
                            Log.w("AuthHelper", "Server '$targetId' not in API response; refusing to fall back to default")
                        }
                        links = found
                    } else {
                        links = json.optJSONArray("vless_links")
                    }
                    // No links for the target yields null.
                    if (links == null) return null
                    // The first usable link wins; later links are not looked at.
                    for (idx in 0 until links.length()) {
                        val link = links.getString(idx)
                        if (!ProxyLinkFilter.isUsableLink(link)) continue
                        if (targetId == "pi" && !ProxyLinkFilter.isUsableLink(link)) {
                            Log.w("AuthHelper", "Skipping non-PI VLESS for PI server (length=${link.length})")
                            continue
                        }
                        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
                        val currentUri = prefs.getString("vless_uri", "") ?: ""
                        val currentServer = prefs.getString("vless_uri_server", "") ?: ""
                        // Writes happen only when the link or its server changed; the current link
                        // is set only when the target is the selected server.
                        if (link != currentUri || currentServer != targetId) {
                            val editor = prefs.edit().putString("vless_uri_$targetId", link)
                            if (targetId == selectedServer) {
                                editor.putString("vless_uri", link).putString("vless_uri_server", targetId)
                            }
                            editor.commit()
                            Log.i("AuthHelper", "VLESS auto-link updated for $targetId (length=${link.length})")
                        }
                        // The link is returned even when nothing had to be written.
                        return link
                    }
                    return null
                }
            }
        } catch (_: Exception) {}
        return null
    }

    @Synchronized
    fun saveLastGoodVless(ctx: Context, link: String, serverId: String) {
        // Unusable links are not saved.
        if (!ProxyLinkFilter.isUsableLink(link)) return
        if (serverId == "pi" && !ProxyLinkFilter.isUsableLink(link)) return
        try {
            ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit()
                .putString("vless_last_good", link)
                .putString("vless_last_good_server", serverId)
                .putLong("vless_last_good_ts", System.currentTimeMillis())
                .putString("vless_uri_$serverId", link)
                .putString("vless_uri", link)
                .putString("vless_uri_server", serverId)
                .commit()
        } catch (_: Exception) {}
    }

    fun onLoginSuccess(context: Context, newToken: String, newLogin: String, json: JSONObject) = applySession(context, newToken, newLogin, json)

    fun applySession(context: Context, newToken: String, newLogin: String, json: JSONObject) {
        // A blank token leaves the session untouched.
        if (newToken.isBlank()) return
        appContext = context.applicationContext
        token = newToken
        login = newLogin
        clientType = "tv"
        // When is_dev is absent, the can_switch_scheme value decides the dev flag.
        isDev = json.optBoolean("is_dev", json.optBoolean("can_switch_scheme", false))
        loggedIn = true
        if (json.has("expiry_date")) expiryDateTs = json.optLong("expiry_date", 0L)
        if (json.has("expires_in")) daysLeft = json.optInt("expires_in", -1)
        // sub_until is used only when expiry_date is absent.
        if (json.has("sub_until") && !json.has("expiry_date")) expiryDateTs = json.optLong("sub_until", 0L)
        // Precedence: admin never expired, then the server's expired flag, then expires_in 0, then
        // an expiry date in the past; e.g. expires_in 0 without an expired field gives expired.
        subExpired = if (isAdmin) {
            false
        } else if (json.has("expired")) {
            json.optBoolean("expired", false)
        } else if (json.has("expires_in") && daysLeft == 0) {
            true
        } else {
            expiryDateTs in 1..(System.currentTimeMillis() / 1000)
        }
        // The session is persisted before the server data is applied, so it survives even if
        // applying fails.
        context.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit()
            .putString("auth_token", token)
            .putString("auth_login", login)
            .putBoolean("is_dev", isDev)
            .putString("client_type", clientType)
            .putBoolean("sub_expired", subExpired)
            .putLong("expiry_date_ts", expiryDateTs)
            .commit()
        // Order matters: server data first, then the admin override, then the heartbeat that
        // reports with the new token.
        applyServerResponse(context, json)
        applyExpiryState(true)
        startHeartbeat()
    }

    @Synchronized
    fun selectServer(ctx: Context, serverId: String) {
        // Selecting the current or an empty id changes nothing, not even the switch time.
        if (serverId.isEmpty() || serverId == selectedServer) return
        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        val cached = prefs.getString("vless_uri_$serverId", "") ?: ""
        // The switch time is stored with every real change.
        val editor = prefs.edit().putLong("server_switch_ts", System.currentTimeMillis())
        if (serverId == "pi") {
            if (ProxyLinkFilter.isUsableLink(cached)) {
                editor.putString("vless_uri", cached).putString("vless_uri_server", "pi")
            } else {
                editor.remove("vless_uri").remove("vless_uri_server")
            }
        } else if (ProxyLinkFilter.isUsableLink(cached)) {
            editor.putString("vless_uri", cached).putString("vless_uri_server", serverId)
        } else {
            // A blocked cached link is also removed from the per-server cache; an unusable one
            // that is not blocked stays.
            if (ProxyLinkFilter.isBlockedVlessLink(cached)) {
                editor.remove("vless_uri_$serverId")
            }
            editor.remove("vless_uri").remove("vless_uri_server")
        }
        editor.commit()
        // The selection generation is not bumped here; only setServerAuto does that.
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit().putString("selected_server", serverId).commit()
        selectedServer = serverId
        Log.i("AuthHelper", "Server changed to: $serverId (per-server cache preserved)")
    }

    @Synchronized
    fun setServerAuto(context: Context, enabled: Boolean) {
        // Both counters move, so every snapshot and pick taken before the toggle fails validation.
        serverSelectionGeneration.incrementAndGet()
        autoPickGeneration.incrementAndGet()
        context.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit().putBoolean("server_auto", enabled).apply()
    }

    @Synchronized
    fun applyAutoPick(ctx: Context, pick: AutoExitSelection, isCancelled: () -> Boolean): Boolean {
        // The pick is checked before any write.
        if (!isPickStillValid(ctx, pick, isCancelled)) return false
        selectServer(ctx, pick.serverId)
        // The picked link becomes the per-server and current link; auto_last_pick records the id.
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit()
            .putString("vless_uri_${pick.serverId}", pick.uri)
            .putString("vless_uri", pick.uri)
            .putString("vless_uri_server", pick.serverId)
            .putString("auto_last_pick", pick.serverId)
            .commit()
        Log.i(
            "AuthHelper",
            "Auto HTTPS: ${pick.serverId} ${pick.httpsMs}ms" +
                (if (AutoExitPolicy.preferredIds.contains(pick.serverId)) " direct" else " FALLBACK(foreign exit)") +
                " [APK-AUTO-EXIT-HTTPS-RTT-V2|TV-AUTO-EXIT-HTTPS-SERIAL-V1|TV-AUTO-LIFECYCLE-V2|TV-SOCKS-EGRESS-YT-V1|APK-AUTO-EXIT-VPS-DIRECT-V1]"
        )
        // The second check reports whether the pick still holds after the writes; the writes
        // themselves are not undone when it fails.
        return isPickStillValid(ctx, pick, isCancelled)
    }

    @Synchronized
    fun applyServerResponse(context: Context, json: JSONObject) {
        // A missing can_switch_scheme keeps the current value.
        val switchAllowed = json.optBoolean("can_switch_scheme", canSwitchScheme)
        // assigned_scheme wins over vpn_scheme; the value is compared case-insensitively, so "V2"
        // gives "v2".
        if (json.has("assigned_scheme") || json.has("vpn_scheme")) {
            val scheme = if (json.has("assigned_scheme")) {
                json.optString("assigned_scheme", vpnScheme)
            } else {
                json.optString("vpn_scheme", vpnScheme)
            }
            vpnScheme = if (scheme.lowercase(Locale.ROOT) == "v2") "v2" else "legacy"
        }
        canSwitchScheme = switchAllowed
        val authPrefs = context.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
        val vpnPrefs = context.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        val servers = json.optJSONArray("servers")
        updateRouteAvailability(context, json)
        val links = json.optJSONArray("vless_links")
        // Stored links are wiped only when this reply brings new links to replace them.
        if ((servers != null && servers.length() > 0 || links != null && links.length() > 0) && cachedVpnScheme != vpnScheme) {
            // The scheme changed: cached links belong to the old scheme.
            val editor = vpnPrefs.edit().remove("vless_uri").remove("vless_uri_server")
                .remove("vless_last_good").remove("vless_last_good_server").remove("vless_last_good_ts")
            for (key in vpnPrefs.all.keys) {
                if (key.startsWith("vless_uri_")) {
                    editor.remove(key)
                }
            }
            editor.commit()
        }
        var storedLinks = false
        // An empty servers array is treated like a missing one.
        if (servers != null && servers.length() > 0) {
            cachedServers = servers
            authPrefs.edit().putString("cached_servers_json", servers.toString()).commit()
            val ids = ArrayList<String>()
            var defaultId = ""
            val linksById = LinkedHashMap<String, String>()
            for (idx in 0 until servers.length()) {
                val obj = servers.optJSONObject(idx) ?: continue
                val id = obj.optString("id", "")
                // Blank and unavailable ids are neither counted nor given links.
                if (id.isBlank() || isRouteUnavailable(id)) continue
                ids.add(id)
                // When several entries are flagged default, the last one wins.
                if (obj.optBoolean("default", false)) {
                    defaultId = id
                }
                val link = ProxyLinkFilter.firstUsableLink(obj.optJSONArray("vless_links"))
                if (link != null) {
                    linksById[id] = link
                }
            }
            // A missing selection moves to the default or first id only in auto mode and not for
            // WARP or unavailable routes.
            if (ids.isNotEmpty() && !ids.contains(selectedServer)) {
                val selectedId = selectedServer.trim().lowercase(Locale.ROOT)
                if (selectedId != "warp_remote" && selectedId != "warp-remote" && selectedId != "warpremote" &&
                    !isRouteUnavailable(selectedServer) && isServerAuto(context)) {
                    selectedServer = defaultId.takeUnless { it.isBlank() } ?: ids.first()
                    authPrefs.edit().putString("selected_server", selectedServer).commit()
                }
            }
            if (linksById.isNotEmpty()) {
                val editor = vpnPrefs.edit()
                for ((id, link) in linksById) {
                    editor.putString("vless_uri_$id", link)
                }
                // Active link: the selected server's, else the default's, else the first stored
                // one.
                val activeLink = linksById[selectedServer] ?: linksById[defaultId] ?: linksById.values.first()
                // The id recorded is the first whose link equals the active one, so two servers
                // sharing a link record the earlier id.
                val activeId = linksById.entries.firstOrNull { it.value == activeLink }?.key ?: selectedServer
                editor.putString("vless_uri", activeLink).putString("vless_uri_server", activeId).commit()
                storedLinks = true
            }
        } else if (links != null && links.length() > 0) {
            val link = ProxyLinkFilter.firstUsableLink(links)
            if (link != null) {
                vpnPrefs.edit().putString("vless_uri_$selectedServer", link).putString("vless_uri", link)
                    .putString("vless_uri_server", selectedServer).commit()
                storedLinks = true
            }
        }
        // The cached scheme follows the assigned one only once links for it were stored; the
        // applied scheme follows only while no VPN runs.
        if (storedLinks) {
            cachedVpnScheme = vpnScheme
            if (!AntiblockVpnService.isRunning && !TunnelController.running) {
                appliedVpnScheme = vpnScheme
            }
        }
        authPrefs.edit().putString("vpn_scheme", vpnScheme).putString("cached_vpn_scheme", cachedVpnScheme)
            .putString("applied_vpn_scheme", appliedVpnScheme).putBoolean("can_switch_scheme", canSwitchScheme)
            .putString("client_type", clientType)
            .commit()
        // TV clients also mirror the scheme into tv_prefs.
        if (clientType == "tv") {
            context.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE).edit().putString("tv_vpn_scheme", vpnScheme)
                .putBoolean("tv_can_switch_scheme", canSwitchScheme).commit()
        }
    }

    @Synchronized
    fun updateRouteAvailability(ctx: Context, json: JSONObject) {
        // Without unavailable_routes in the reply the previous set is kept.
        val unavailable: Set<String> = parseUnavailableRoutes(json) ?: unavailableRouteIds
        // An unavailable WARP route is never offered; otherwise routes decides, else servers can
        // only turn it on, else the previous value stays.
        val warpOffered = if (!unavailable.contains("warp_remote")) {
            val routes = json.optJSONArray("routes")
            val offered: Boolean? = if (routes != null) {
                hasRemoteWarp(routes)
            } else {
                val servers = json.optJSONArray("servers")
                if (servers != null && hasRemoteWarp(servers)) true else null
            }
            offered ?: remoteWarpOffered
        } else {
            false
        }
        // Nothing is written when both values are unchanged.
        if (unavailable == unavailableRouteIds && warpOffered == remoteWarpOffered) return
        unavailableRouteIds = unavailable
        remoteWarpOffered = warpOffered
        ctx.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit()
            .putStringSet("unavailable_route_ids", unavailable)
            .putBoolean("remote_warp_offered", warpOffered).apply()
    }

    @Synchronized
    fun takeNetworkSnapshot(ctx: Context): NetworkSnapshot {
        val (networkKey, transport) = currentNetworkKey(ctx)
        // Captures everything isSnapshotValid later compares, taken under this object's lock so
        // selectedServer and the counters are read together.
        return NetworkSnapshot(
            networkKey, transport, TunnelController.sessionGeneration.get(),
            TunnelController.routeGeneration.get(), serverSelectionGeneration.get(), selectedServer
        )
    }

    /** Reports the device to the server and takes back the account state (heartbeat). */
    fun registerDevice(context: Context?): Boolean = doHeartbeat(context)

    /** Tells the server about an event of this device, such as "vpn_connect". */
    fun reportEvent(event: String) {
        if (token.isEmpty()) return
        postJson("/api/auth/event", 5000, JSONObject().put("token", token).put("event", event).put("client_type", clientType).toString())
    }

    fun doHeartbeat(context: Context?): Boolean {
        // Without a session no request is sent.
        if (token.isEmpty()) return false
        val uid = android.os.Process.myUid()
        val rxBytes = TrafficStats.getUidRxBytes(uid)
        val txBytes = TrafficStats.getUidTxBytes(uid)
        // Example: previous 1000 and now 1500 gives 500 down; a first beat or a counter that went
        // down reports 0.
        val down = if (lastRxBytes > 0L && rxBytes > lastRxBytes) rxBytes - lastRxBytes else 0L
        val up = if (lastTxBytes > 0L && txBytes > lastTxBytes) txBytes - lastTxBytes else 0L
        lastRxBytes = rxBytes
        lastTxBytes = txBytes
        val payload = JSONObject().put("token", token)
        // The running state of either tunnel service is reported as VPN activity.
        val vpnActive = AntiblockVpnService.isRunning || TunnelController.running
        payload.put("vpn_active", vpnActive)
        payload.put("client_type", clientType)
        payload.put("client_version", "2.0.0")
        if (down > 0L || up > 0L) {
            payload.put("traffic_down", down).put("traffic_up", up)
        }
        // No host answering counts as a failed beat.
        val response = postJson("/api/auth/heartbeat", 5000, payload.toString()) ?: return false
        return try {
            val json = JSONObject(response)
            val ok = json.optBoolean("ok", false)
            if (ok) {
                json.optInt("online_count", json.optInt("vpn_online", json.optInt("online", -1)))
                if (context != null) {
                    applyServerResponse(context, json)
                    // An apply is triggered when the links belong to an older scheme, or when a
                    // running VPN uses a scheme other than the assigned one.
                    if (vpnScheme != cachedVpnScheme) {
                        applyRemoteSchemeIfNeeded(context)
                    } else if ((AntiblockVpnService.isRunning || TunnelController.running) && vpnScheme != appliedVpnScheme) {
                        applyRemoteSchemeIfNeeded(context)
                    }
                }
            }
            if (ok && context != null) {
                // A missing is_dev keeps the current flag; a change is persisted.
                val devFlag = json.optBoolean("is_dev", isDev)
                if (devFlag != isDev) {
                    isDev = devFlag
                    context.getSharedPreferences("auth_369", Context.MODE_PRIVATE).edit().putBoolean("is_dev", isDev).apply()
                }
                updatePayUrl(json)
                if (json.has("expires_in") || json.has("expired") || json.has("expiry_date")) {
                    if (json.has("expires_in")) daysLeft = json.optInt("expires_in", -1)
                    if (json.has("expiry_date")) expiryDateTs = json.optLong("expiry_date", 0L)
                    // Precedence: admin never expired, then the expired flag, then expires_in 0.
                    subExpired = if (isAdmin) {
                        false
                    } else if (json.has("expired")) {
                        json.optBoolean("expired", false)
                    } else {
                        daysLeft == 0
                    }
                    // A session that is not expired, shows 0 days and has no date goes back to -1.
                    if (!subExpired && daysLeft == 0 && expiryDateTs <= 0L) {
                        daysLeft = -1
                    }
                }
                applyExpiryState(true)
                // Admin state is already persisted by applyExpiryState.
                if (!isAdmin) {
                    appContext?.getSharedPreferences("auth_369", Context.MODE_PRIVATE)
                        ?.edit()?.putBoolean("sub_expired", subExpired)?.putLong("expiry_date_ts", expiryDateTs)?.apply()
                }
            }
            ok
        } catch (_: Exception) {
            false
        }
    }

    /** Takes the account state (subscription, pay link) back from the server, as the heartbeat does. */
    fun refreshAccount(context: Context?): Boolean = doHeartbeat(context)

    fun getActiveVlessUri(ctx: Context, allowFallback: Boolean): String {
        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // Read once, so a selection change during the refresh does not change the id used here.
        val serverId = selectedServer
        // An unavailable route gives a link only through the fallback, which may switch to another
        // server.
        if (isRouteUnavailable(serverId)) {
            return if (allowFallback) getStoredVlessUri(ctx, serverId, true) else ""
        }
        // The pi route uses only its own links and never falls back to another server.
        if (serverId == "pi") {
            val piLink = prefs.getString("vless_uri_pi", "") ?: ""
            if (ProxyLinkFilter.isUsableLink(piLink)) return piLink
            val current = prefs.getString("vless_uri", "") ?: ""
            val currentServer = prefs.getString("vless_uri_server", "") ?: ""
            if (currentServer == "pi" && ProxyLinkFilter.isUsableLink(current)) return current
            // Blocks on the network, including a possible silent relogin.
            try {
                val fresh = refreshVlessLink(ctx, "pi")
                if (!fresh.isNullOrEmpty() && ProxyLinkFilter.isUsableLink(fresh)) return fresh
            } catch (_: Exception) {}
            // When nothing usable is found, the pi links are removed, and the current link too if
            // it belonged to pi.
            prefs.edit().remove("vless_uri_pi").apply()
            if (prefs.getString("vless_uri_server", "") == "pi") {
                prefs.edit().remove("vless_uri").remove("vless_uri_server").apply()
            }
            Log.w("AuthHelper", "PI needs an online API refresh after VPS3 retirement")
            return ""
        }
        // A stored link is returned at once and refreshed in the background within the cooldown.
        val stored = getStoredVlessUri(ctx, serverId, false)
        if (ProxyLinkFilter.isUsableLink(stored)) {
            scheduleVlessRefresh(ctx, serverId)
            return stored
        }
        if (vpnScheme != "v2") {
            val custom = prefs.getString("custom_vless", "") ?: ""
            if (custom.startsWith("vless://") &&
                (!custom.startsWith("vless://") || !custom.contains("@203.0.113.10:"))) {
                return custom
            }
        }
        // Blocks on the network; a returned link also resets the refresh cooldown.
        try {
            val fresh = refreshVlessLink(ctx, serverId)
            if (!fresh.isNullOrEmpty()) {
                lastVlessRefreshAt = System.currentTimeMillis()
                return fresh
            }
        } catch (_: Exception) {}
        // Last resort: the stored fallback search, which may switch the selected server.
        val fallback = getStoredVlessUri(ctx, serverId, allowFallback)
        if (ProxyLinkFilter.isUsableLink(fallback)) {
            Log.w("AuthHelper", "getActiveVlessUri: API недоступен — беру аварийный кэш ($selectedServer)")
            return fallback
        }
        Log.e("AuthHelper", "getActiveVlessUri: ссылки нет НИГДЕ — ни API, ни кэш")
        return ""
    }

    fun getVlessUri(ctx: Context, allowRefresh: Boolean, allowFallback: Boolean): String {
        // A forced URI wins over everything.
        FORCED_VLESS_URI.takeIf { it.isNotBlank() }?.let { return it }
        val stored = getStoredVlessUri(ctx, selectedServer, allowFallback)
        // A stored link is returned at once, refreshed in the background only when refresh is
        // allowed.
        if (stored.isNotEmpty()) {
            if (allowRefresh) {
                scheduleVlessRefresh(ctx, selectedServer)
            }
            return stored
        }
        // Without refresh, no stored link gives "".
        if (!allowRefresh) return ""
        return getActiveVlessUri(ctx, allowFallback)
    }

    fun getVlessUriForServer(ctx: Context, serverId: String, allowFallback: Boolean): String =
        getStoredVlessUri(ctx, serverId, allowFallback)

    // Cached link for the server; with allowFallback it may switch to another server that has one.
    fun getStoredVlessUri(ctx: Context, serverId: String, allowFallback: Boolean = false): String {
        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        // An unavailable route goes on only when fallback is allowed.
        if (isRouteUnavailable(serverId) && !allowFallback) return ""
        if (serverId != "pi") {
            val own = prefs.getString("vless_uri_$serverId", "") ?: ""
            if (isUsableFor(own, serverId)) return own
            val current = prefs.getString("vless_uri", "") ?: ""
            val currentServer = prefs.getString("vless_uri_server", "") ?: ""
            if (currentServer == serverId && isUsableFor(current, serverId)) return current
            val lastGood = prefs.getString("vless_last_good", "") ?: ""
            val lastGoodServer = prefs.getString("vless_last_good_server", "") ?: ""
            if (lastGoodServer == serverId && isUsableFor(lastGood, serverId)) return lastGood
            // The legacy-scheme custom link applies to any server, before the fallback search.
            if (vpnScheme != "v2") {
                val custom = prefs.getString("custom_vless", "") ?: ""
                if (custom.startsWith("vless://") &&
                    (!custom.startsWith("vless://") || !custom.contains("@203.0.113.10:"))) {
                    return custom
                }
            }
            // Without fallback the search stops here.
            if (!allowFallback) return ""
            // The last good link wins first, switching the selection to its server.
            if (!lastGoodServer.isBlank() && isUsableFor(lastGood, lastGoodServer)) {
                if (lastGoodServer != selectedServer) {
                    selectServer(ctx, lastGoodServer)
                }
                return lastGood
            }
            // Candidates: visible servers in list order, then a fixed list; the set drops
            // duplicates, and the first with a usable stored link wins and becomes selected.
            val candidates = LinkedHashSet<String>()
            try {
                for (server in getServerList()) {
                    candidates.add(server.first)
                }
            } catch (_: Exception) {}
            candidates.addAll(listOf("vps2", "vps2b", "nl", "uk2"))
            for (id in candidates) {
                if (id == "pi") continue
                val link = prefs.getString("vless_uri_$id", "") ?: ""
                if (isUsableFor(link, id)) {
                    if (id != selectedServer) {
                        selectServer(ctx, id)
                    }
                    return link
                }
            }
            return ""
        }
        // The pi route checks only its own and the current link.
        val piLink = prefs.getString("vless_uri_pi", "") ?: ""
        if (isUsableFor(piLink, "pi")) return piLink
        val current = prefs.getString("vless_uri", "") ?: ""
        val currentServer = prefs.getString("vless_uri_server", "") ?: ""
        if (currentServer == "pi" && isUsableFor(current, "pi")) return current
        return ""
    }
}

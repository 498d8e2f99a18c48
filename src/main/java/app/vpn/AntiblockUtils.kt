package app.vpn

import android.content.Context
import android.net.Network
import com.zalrotec.freeze.remote.NetworkState
import com.zalrotec.freeze.remote.RuDirectDomains
import com.zalrotec.freeze.remote.SensitivePrefs
import java.security.SecureRandom
import java.net.HttpURLConnection
import java.net.URL

/** Network and NoVPS helpers shared by the service and its tasks. */
object AntiblockUtils {
    /** Public URL of an uploaded object: the object's key on the app's API host. */
    fun buildObjectUrl(key: String): String = AuthHelper.buildApiUrl("/$key")

    /** PUTs [body] as object [key], giving up at [deadline] (elapsedRealtime). */
    fun uploadObject(key: String, body: ByteArray, deadline: Long, ctx: Context): UploadResult = try {
        val timeout = (deadline - android.os.SystemClock.elapsedRealtime()).coerceIn(1000L, 20_000L).toInt()
        val c = URL(buildObjectUrl(key)).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "PUT"
            c.connectTimeout = timeout
            c.readTimeout = timeout
            c.doOutput = true
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            UploadResult(code, "Object Storage: HTTP $code", key, code in 200..299)
        } finally {
            c.disconnect()
        }
    } catch (e: Exception) {
        UploadResult(-1, "Object Storage: ${e.javaClass.simpleName}: ${e.message}", key, false)
    }

    @JvmStatic fun getNetworkState(ctx: Context): NetworkState.Snapshot = NetworkState.snapshot(ctx)

    /** The physical network offers internet, validated or not (a white-list-only cell network too). */
    fun isUsableInternet(ctx: Context): Boolean = NetworkState.snapshot(ctx).hasInternetCapability

    /** The physical network passed Android's validation. */
    fun hasUsableNetwork(ctx: Context): Boolean = NetworkState.snapshot(ctx).validated

    /** The RU direct rules: whether Russian sites bypass the VPN, and their domains. */
    data class RuleSet(val enabled: Boolean, val domains: List<String>)

    /** The RU direct rules as the settings hold them now; [enabledByDefault] when never set. */
    fun loadRuleSet(ctx: Context, enabledByDefault: Boolean): RuleSet = RuleSet(
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getBoolean("bypass_russia", enabledByDefault),
        RuDirectDomains.load(ctx)
    )

    /** An IPv4 or IPv6 literal rather than a host name. */
    fun isIp(value: String): Boolean =
        value.contains(':') || Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(value)

    /** The network calls for the Telegram LAN alias in the TUN (the check the service builds it by). */
    fun hasLanOrHotspotAddress(ctx: Context): Boolean = NetworkTools.useTelegramLanAlias(ctx)

    /** The physical network under the tunnel. */
    fun findUnderlyingNetwork(ctx: Context): Network? = NetworkState.snapshot(ctx).network

    /** Guards the encrypted prefs. */
    @JvmField val prefsLock = Any()

    /** Opens a value that [SensitivePrefs] sealed under [keyAlias] for [prefKey]. */
    @JvmStatic
    fun decryptPref(ctx: Context, keyAlias: String, prefKey: String, stored: String): ByteArray? =
        SensitivePrefs.decrypt(ctx, keyAlias, prefKey, stored)

    /** Telegram without VPS (the local bridge) is switched on. */
    fun isNoVpsEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("telegram_novps_v1", Context.MODE_PRIVATE).getBoolean("enabled_v1", false)

    /** Telegram without VPS is asked for; its path runs once a relay race has found a route. */
    fun isNoVpsWanted(ctx: Context): Boolean = isNoVpsEnabled(ctx)

    fun isNoVpsRunning(ctx: Context): Boolean = TelegramNovpsProbe.ready.get()

    /** Races the relay paths, then pools a route to each DC; a found route makes the path run. */
    fun startNoVps(ctx: Context) {
        val app = ctx.applicationContext
        Thread { PrewarmTask(app, 3000L, 0).invoke(); warmPool(app, 3000L) }.apply { name = "tg-novps-prewarm"; isDaemon = true; start() }
    }

    /** Drops the path's route and the pooled ones; the tunnel reloads its lanes without it. */
    fun stopNoVps(ctx: Context) {
        TelegramNovpsProbe.ready.set(false)
        releasePool()
        RouteManager.requestLaneReload(ctx, "telegram-novps-stop")
    }

    /** The local bridge's MTProto secret: 16 random bytes as hex, made once. */
    fun ensureBridgeSecret(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("telegram_novps_v1", Context.MODE_PRIVATE)
        prefs.getString("bridge_secret_v1", null)?.let { return it }
        val secret = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("bridge_secret_v1", secret).apply()
        return secret
    }

    /** Re-reads which Telegram apps are installed, so the tunnel takes them in. */
    fun syncTelegramApps(ctx: Context) = AntiblockState.refreshTelegramPackages(ctx)

    /** Telegram without VPS is on again: the route is refreshed. */
    fun onNoVpsResume(ctx: Context) = RouteManager.refreshTelegramNovps(ctx)

    /** Folds transport names to the ones the snapshot uses: "mobile"/"cellular" to "cell", "ethernet" to "eth". */
    fun normalizeTransport(transport: String): String = when (transport.trim().lowercase()) {
        "mobile", "cellular", "lte" -> "cell"
        "ethernet" -> "eth"
        else -> transport.trim().lowercase()
    }
}

/** The transport of the physical network: "wifi", "cell", "eth", ... */
val NetworkState.Snapshot.type: String get() = transport

/** A physical network is up. */
val NetworkState.Snapshot.connected: Boolean get() = network != null

package app.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The Telegram web-proxy (CF relay) config, tg_cf_web_proxy.json: relay host, port, secret and
 * extra relay hosts. Seeded from the bundled asset, patched by the remote pack, parsed once per
 * file version.
 */
object WebProxyManager {
    private const val FILE = "tg_cf_web_proxy.json"
    private val hostPattern = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+")

    @JvmField val lock = Any()
    @JvmField val syncRunning = AtomicBoolean(false)
    @Volatile var cachedConfig: CachedPreset? = null
    @Volatile private var appContext: Context? = null

    fun ensureInitialized(context: Context) {
        appContext = context.applicationContext
    }

    /** A lower-case DNS name with at least two labels, e.g. "relay.example". */
    fun isValidHost(host: String): Boolean = host.length in 3..253 && hostPattern.matches(host)

    fun isValidRemoteHost(host: String): Boolean = isValidHost(host)

    /** The config in internal storage, then external; else where a new one is written. */
    fun configFile(context: Context): File = File(context.filesDir, FILE).takeIf { it.isFile }
        ?: File(context.getExternalFilesDir(null), FILE).takeIf { it.isFile }
        ?: File(context.filesDir, FILE)

    fun copyBundledConfig(context: Context, dst: File) {
        runCatching {
            context.assets.open(FILE).use { input -> dst.outputStream().use { input.copyTo(it) } }
        }
    }

    /** Points the config at [relay] and stores [relayHosts] as its extra relays. */
    fun patchExistingSync(dst: File, relay: String, relayHosts: List<String>) {
        val json = JSONObject(dst.readText())
        json.put("host", relay)
        json.put("relay_hosts", JSONArray(relayHosts))
        val tmp = File(dst.path + ".tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(dst)
    }

    fun loadPreset(context: Context): Preset? = synchronized(lock) {
        val file = configFile(context)
        val cached = cachedConfig
        if (cached != null && cached.path == file.path && cached.modified == file.lastModified() && cached.length == file.length()) {
            return cached.preset
        }
        val preset = runCatching {
            val json = JSONObject(file.readText())
            val relays = json.optJSONArray("relay_hosts") ?: JSONArray()
            Preset(
                json.optString("host"),
                json.optInt("port", 443),
                json.optString("secret_hex"),
                json.optBoolean("deployed", false),
                (0 until relays.length()).map { relays.optString(it) },
            )
        }.getOrNull()
        cachedConfig = CachedPreset(file.path, file.lastModified(), file.length(), preset)
        preset
    }

    fun getCandidateHosts(context: Context?): List<String> = context?.let { loadPreset(it) }?.candidateHosts() ?: emptyList()

    /** Re-reads the config in the background, once at a time. */
    fun scheduleRemoteSync(context: Context) {
        val app = context.applicationContext
        if (!syncRunning.compareAndSet(false, true)) return
        Thread {
            try {
                syncRemoteConfig(app)
            } catch (e: Exception) {
            } finally {
                syncRunning.set(false)
            }
        }.apply { name = "tg-web-proxy-sync"; isDaemon = true; start() }
    }

    fun syncRemoteConfig(context: Context) {
        synchronized(lock) { cachedConfig = null }
        loadPreset(context)
    }
}

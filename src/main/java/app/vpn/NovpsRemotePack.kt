/*
 * Keeps routing and DNS settings in one private preferences file and refreshes them from a remote
 * JSON pack. triggerSync throttles requests and starts a single background thread.
 * fetchAndApplyPack then tries each URL in PACK_URLS, parsePack checks the marker and version, and
 * applyPack passes the object to writePackPrefs, which stages the keys in one editor and calls
 * putAppOverrides for the per-app blocks. If no download is applied, a non-forced sync falls back
 * to the cached applied file and then to the bundled asset. The getters read the same preferences
 * and supply defaults, so callers get values even before any pack has been applied.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.Network
import android.util.Log
import app.net.NetHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import app.vpn.WebProxyManager as HostValidator

// Remote NoVPS rule pack: fetches a versioned JSON pack and merges its values
// into the app's preferences.

object NovpsRemotePack {
    /**
     * Log tag shared by the sync and apply paths.
     */
    private const val TAG = "NovpsRemotePack"
    /**
     * Name of the private preferences file that every getter below reads and that writePackPrefs
     * writes into.
     */
    private const val PREFS = "novps_remote_pack_v1"
    /**
     * Wall-clock time of the last successful apply, written only on the download path.
     */
    private const val KEY_LAST_SYNC = "last_sync_ms"
    /**
     * The pack_version of the last successfully downloaded pack; fetchAndApplyPack checks it when
     * every source fails, to tell "never applied" apart from "stale".
     */
    private const val KEY_APPLIED_VERSION = "applied_pack_version"
    /**
     * Short human-readable outcome of the last sync, such as "prefs-only", "cached-offline" or
     * "no-good-pack".
     */
    private const val KEY_LAST_STATUS = "last_status_v1"
    /**
     * 20 × 60,000 = 1,200,000 ms; a non-forced triggerSync that comes within this window of the
     * previous attempt returns without doing anything.
     */
    private const val MIN_SYNC_INTERVAL_MS = 20L * 60_000L

    // Integrity guard: accept only pack files carrying one of OUR known markers.
    @JvmField
    val KNOWN_MARKERS: Set<String> = setOf(
        "20261103-APK-NOVPS-REMOTE-PACK-V1",
        "20261103-APK-NOVPS-REMOTE-PACK-V2",
        "20261103-APK-NOVPS-REMOTE-PACK-V3",
        "20261103-APK-NOVPS-REMOTE-PACK-V8",
        "20261104-APK-NOVPS-REMOTE-PACK-V9",
        "20261104-APK-NOVPS-REMOTE-PACK-V10",
        "20261104-APK-NOVPS-REMOTE-PACK-V11",
    )

    // Remote pack locations, tried in order.
    @JvmField
    val PACK_URLS: List<String> = listOf(
        "https://packs.example/config/novps-v1.json",
        "https://packs.example/novps/pack.json",
    )

    /**
     * Set with compareAndSet(false, true) before the worker thread starts and reset in its finally
     * block, so at most one triggerSync worker runs at a time; fetchAndApplyPack called directly
     * does not check it.
     */
    @JvmField
    val fetchRunning = AtomicBoolean(false)

    /** App-side policy knob for NoVPS/VPS failover, configurable by the remote pack. */
    @JvmStatic
    fun isBlockVpsFailover(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("block_vps_failover_v1", true)

    /** Whether Gemini skips VPS routes while the exit is down (remote knob, default true). */
    @JvmStatic
    fun shouldSkipVpsWhenExitDown(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("gemini_skip_vps_exit_down_v1", true)

    /** Smart-DNS bootstrap IPs per host, as stored from the pack; empty when unset or invalid. */
    @JvmStatic
    fun getSmartDnsBootstrap(ctx: Context): Map<String, List<String>> {
        // Trimming and orEmpty let a missing key and a whitespace-only value both take the
        // empty-map path below.
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("smart_dns_bootstrap_v1", null)?.trim().orEmpty()
        // The stored value is the raw JSON object text that writePackPrefs copies from
        // smart_dns.bootstrap_ips, mapping each host to an array of IP strings.
        if (!raw.isBlank()) {
            try {
                // A malformed string throws here, and the catch below turns that into an empty
                // map.
                val obj = JSONObject(raw)
                val map = LinkedHashMap<String, List<String>>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys are matched case-insensitively, so " Example.COM " is stored under
                    // "example.com"; a later key that normalizes to the same host overwrites the
                    // earlier one.
                    val host = key.trim().lowercase(Locale.ROOT)
                    if (host.isEmpty()) continue
                    // A host whose value is not a JSON array, such as a bare string, is skipped
                    // and not treated as an error.
                    val arr = obj.optJSONArray(key) ?: continue
                    val ips = ArrayList<String>()
                    for (i in 0 until arr.length()) {
                        val ip = arr.optString(i).trim()
                        if (ip.isNotEmpty()) ips.add(ip)
                    }
                    // Hosts that end up with no non-blank IPs are left out, so every list in the
                    // result has at least one entry.
                    if (ips.isNotEmpty()) map[host] = ips
                }
                // The IP strings are only trimmed here, not checked as addresses.
                return map
            } catch (_: Throwable) {
            }
        }
        // Reached when the key is missing or blank, or when parsing failed.
        return emptyMap()
    }

    /** Telegram: skip direct DCs on cellular (default true when unset). */
    @JvmStatic
    fun isCellularSkipDirectDc(context: Context?): Boolean {
        // getPrefs returns null for a null context or when opening fails, so this getter accepts a
        // nullable context.
        val prefs = getPrefs(context)
        // Both a missing pref and an unreadable file count as true; the key is written only when
        // the pack's cf_relay block contains cellular_skip_direct_dc.
        if (prefs == null || !prefs.contains("tg_cell_skip_dc_v1")) return true
        return prefs.getBoolean("tg_cell_skip_dc_v1", true)
    }

    /** Kill-switch: hosts that must NOT use a dead CF/VPS lane → direct HTTPS via self-DoH. */
    @JvmStatic
    fun isForcedSafeDirect(context: Context, group: ChatPlatform): Boolean {
        // Stored as "group=1;group=0" pairs separated by semicolons, built by the
        // kill_switches.force_safe_direct branch of writePackPrefs.
        val disabledRaw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("force_safe_direct_v1", null)
        // A missing or blank value means no group is forced, and the result then depends only on
        // the service tier.
        val disabled = if (disabledRaw.isNullOrBlank()) emptyMap<String, Boolean>() else {
            // Example: "telegram=1; Discord =0" gives {telegram=true, discord=false}. An entry
            // with no '=' or with '=' at index 0 is dropped. Only the exact value "1" counts as
            // true. With duplicate keys, toMap keeps the last one.
            disabledRaw.split(';').mapNotNull { entry ->
                val sep = entry.indexOf('=')
                // Keys are trimmed and lowercased to match the lowercase names in the when below.
                if (sep > 0) entry.substring(0, sep).trim().lowercase(Locale.ROOT) to (entry.substring(sep + 1).trim() == "1") else null
            }.toMap()
        }
        // Because the when is used as an expression it must cover every ChatPlatform constant, so
        // a new constant needs a branch here and in getServiceTier.
        val groupName = when (group) {
            ChatPlatform.INSTAGRAM -> "instagram"
            ChatPlatform.WHATSAPP -> "whatsapp"
            ChatPlatform.TELEGRAM -> "telegram"
            ChatPlatform.DISCORD -> "discord"
            ChatPlatform.YOUTUBE -> "youtube"
            ChatPlatform.OPENAI -> "openai"
            ChatPlatform.GEMINI -> "gemini"
            ChatPlatform.CLAUDE -> "claude"
            ChatPlatform.GROK -> "grok"
            ChatPlatform.COPILOT -> "copilot"
            ChatPlatform.NOTION -> "notion"
        }
        // An explicit "1" entry forces safe-direct whatever the tier is; a "0" entry still lets a
        // "safe_direct" tier force it.
        if (disabled[groupName] == true) return true
        // Compares against the lowercased tier, so "SAFE_DIRECT" in the pack also matches.
        return getServiceTier(context, group) == "safe_direct"
    }

    // ---------- Service tiers (dns_lane control plane) ----------

    /** Returns the remote service tier for a ChatPlatform, or null if not configured. */
    @JvmStatic
    fun getServiceTier(context: Context, group: ChatPlatform): String? {
        // Same name mapping as in isForcedSafeDirect; the pack's service_tiers keys have to use
        // these lowercase names.
        val groupName = when (group) {
            ChatPlatform.INSTAGRAM -> "instagram"
            ChatPlatform.WHATSAPP -> "whatsapp"
            ChatPlatform.TELEGRAM -> "telegram"
            ChatPlatform.DISCORD -> "discord"
            ChatPlatform.YOUTUBE -> "youtube"
            ChatPlatform.OPENAI -> "openai"
            ChatPlatform.GEMINI -> "gemini"
            ChatPlatform.CLAUDE -> "claude"
            ChatPlatform.GROK -> "grok"
            ChatPlatform.COPILOT -> "copilot"
            ChatPlatform.NOTION -> "notion"
        }
        // Written as "service=tier" pairs separated by semicolons by the service_tiers branch of
        // writePackPrefs.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("service_tiers_v1", null)
        val tiers = if (raw.isNullOrBlank()) emptyMap<String, String>() else {
            val m = LinkedHashMap<String, String>()
            // Example: "gemini=dns_lane;openai=safe_direct" gives {gemini=dns_lane,
            // openai=safe_direct}; a later duplicate service overwrites the earlier one.
            for (entry in raw.split(';')) {
                val sep = entry.indexOf('=')
                if (sep > 0) {
                    val svc = entry.substring(0, sep).trim().lowercase(Locale.ROOT)
                    val tier = entry.substring(sep + 1).trim().lowercase(Locale.ROOT)
                    // Entries with an empty service name or tier are dropped, so "x=" never
                    // produces an empty tier.
                    if (svc.isNotEmpty() && tier.isNotEmpty()) m[svc] = tier
                }
            }
            m
        }
        // Returns null when the group has no entry.
        return tiers[groupName]?.takeIf { it.isNotEmpty() }
    }

    /**
     * Whether this service should use the dns_lane routing model.
     * Instagram and WhatsApp read their own pack flag; other groups follow the service tier.
     */
    @JvmStatic
    fun usesDnsLane(context: Context, group: ChatPlatform): Boolean {
        // Per-group flag in PREFS, default true.
        val key = when (group) {
            // Only these two groups have their own boolean key, written from dns_lane_preferred in
            // the pack; their service tier is never consulted here.
            ChatPlatform.INSTAGRAM -> "ig_dns_lane_v1"
            ChatPlatform.WHATSAPP -> "wa_dns_lane_v1"
            else -> null
        }
        // A missing key defaults to true, so Instagram and WhatsApp use dns_lane until a pack
        // turns it off.
        if (key != null) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, true)
        }
        // For the other groups, "safe_direct" and "vps_direct" turn dns_lane off, while
        // "dns_lane", any unknown tier string and no tier at all leave it on.
        val tier = getServiceTier(context, group)
        return when (tier) {
            "dns_lane" -> true
            "safe_direct" -> false
            "vps_direct" -> false
            else -> true
        }
    }

    /**
     * Whether the group is routed over the NoVPS path: false when forced safe-direct,
     * otherwise by service tier; without a known tier only Discord and YouTube use it.
     */
    @JvmStatic
    fun usesNovpsRoute(context: Context, group: ChatPlatform): Boolean {
        // The forced safe-direct check runs first, so a kill_switches entry of "1" overrides even
        // a "novps_local" tier.
        if (isForcedSafeDirect(context, group)) return false
        // Example: tier "novps_local" gives true for any group, and tier "vps_direct" gives false
        // even for Discord.
        val tier = getServiceTier(context, group)
        if (tier != null) {
            return when (tier) {
                "novps_local" -> true
                "vps_direct" -> false
                "dns_lane" -> false
                "safe_direct" -> false
                else -> group == ChatPlatform.DISCORD || group == ChatPlatform.YOUTUBE
            }
        }
        // With no tier configured, the default is true only for DISCORD and YOUTUBE.
        return group == ChatPlatform.DISCORD || group == ChatPlatform.YOUTUBE
    }

    /**
     * Reads the host that writePackPrefs stores lowercased from cf_relay.media_worker_host;
     * returns null when it is unset or blank.
     */
    @JvmStatic
    fun getMediaWorkerHost(ctx: Context): String? {
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("media_worker_host_v1", null)?.trim().orEmpty()
        return v.takeIf { it.isNotBlank() }
    }

    /**
     * Reads the host part that writePackPrefs split off telegram.openwrt_lan_host; the port, if
     * any, is under openwrt_lan_port_v1.
     */
    @JvmStatic
    fun getOpenwrtLanHost(ctx: Context): String? {
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("openwrt_lan_host_v1", null)?.trim().orEmpty()
        return v.takeIf { it.isNotBlank() }
    }

    /** Pack prefs, or null when no context is given or the prefs cannot be opened. */
    @JvmStatic
    fun getPrefs(context: Context?): SharedPreferences? {
        // Lets the nullable-context getters below return their defaults instead of throwing.
        if (context == null) return null
        return try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        } catch (_: Throwable) {
            null
        }
    }

    /** Comma-separated pref value as a list; null when the key is unset. */
    @JvmStatic
    fun getPrefList(context: Context?, key: String): List<String>? {
        // Null means the key was never written, which is different from a blank stored value, and
        // lets callers apply their own default.
        val raw = getPrefs(context)?.getString(key, null) ?: return null
        // A blank stored value gives an empty list instead of null.
        if (raw.isBlank()) return emptyList()
        // Example: " a.com, ,b.com" becomes ["a.com", "b.com"]; items are only trimmed, not
        // lowercased or checked.
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Alias of getPrefs.
     */
    @JvmStatic
    fun prefsOrNull(context: Context?): SharedPreferences? = getPrefs(context)

    @JvmStatic
    fun getCsvPref(context: Context?, key: String): List<String>? = getPrefList(context, key)

    @JvmStatic
    fun getStringPref(context: Context?, key: String, default: String): String = getPrefString(context, key, default)

    /** Trimmed pref value, or [default] when unset or empty. */
    @JvmStatic
    fun getPrefString(context: Context?, key: String, default: String): String =
        getPrefs(context)?.getString(key, null)?.trim()?.takeIf { it.isNotEmpty() } ?: default

    /**
     * apply() writes asynchronously, so a read of the status right away in the same process sees
     * the new value, but the disk write may still be pending.
     */
    @JvmStatic
    fun setLastStatus(context: Context, status: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST_STATUS, status).apply()
    }

    /** ECS client-subnet from the pack prefs; "8.8.8.8"/24 when unset. */
    fun getEcsSpec(context: Context?): EcsSpec {
        // Reads the WhatsApp ECS keys; the ig_ecs_* keys written by putAppOverrides are not read
        // here.
        val clientIp = getPrefString(context, "wa_ecs_ip_v1", "8.8.8.8")
        val prefs = getPrefs(context)
        // The stored prefix is used only when the key exists; otherwise 24 is used. An invalid IP
        // or prefix combination falls back through ecsSpecOrDefault.
        return ecsSpecOrDefault(
            clientIp,
            if (prefs != null && prefs.contains("wa_ecs_prefix_v1")) prefs.getInt("wa_ecs_prefix_v1", 24) else 24
        )
    }

    /**
     * Alias of getEcsSpec.
     */
    fun defaultClientSubnet(context: Context?): EcsSpec = getEcsSpec(context)

    /**
     * Delegates to ecsSpecOrDefault on the passed instance, which is this same object.
     */
    fun resolveClientSubnet(pack: NovpsRemotePack, clientIp: String, prefixLen: Int): EcsSpec = pack.ecsSpecOrDefault(clientIp, prefixLen)

    /** Builds the EcsSpec for the given subnet, falling back to 8.8.8.8/24. */
    fun ecsSpecOrDefault(clientIp: String, prefixLen: Int): EcsSpec {
        return parseClientSubnet(prefixLen, clientIp)
            ?: parseClientSubnet(24, "8.8.8.8")
            ?: run {
                // Last-resort branch that builds the same 3-byte spec directly; it is only reached
                // if parseClientSubnet rejects its own literal.
                val octs = "8.8.8.8".split('.').map { it.toInt() }
                // A /24 prefix needs 3 address bytes; the coerceIn keeps the count in 1..4 as in
                // parseClientSubnet.
                val byteCount = 3.coerceIn(1, 4)
                EcsSpec("8.8.8.8", 24, ByteArray(byteCount) { octs[it].toByte() })
            }
    }

    /** Build an EcsSpec from a literal "a.b.c.d" + prefix. */
    @JvmStatic
    fun parseClientSubnet(prefixLen: Int, clientIp: String): EcsSpec? {
        // The IP is split on dots and the numeric parts are kept, then checked below for exactly
        // four octets in 0..255.
        val octs = clientIp.trim().split('.').mapNotNull { it.toIntOrNull() }
        // Returns null for a prefix outside 1..32, so /0 is rejected here although validCidrOr
        // accepts it.
        if (octs.size != 4 || octs.any { it !in 0..255 } || prefixLen !in 1..32) return null
        // The number of bytes is the prefix rounded up to whole octets: /24 → (24+7)/8 = 3, /20 →
        // 3, /1 → 1, /32 → 4.
        val byteCount = ((prefixLen + 7) / 8).coerceIn(1, 4)
        return EcsSpec(clientIp.trim(), prefixLen, ByteArray(byteCount) { octs[it].toByte() })
    }

    /** Parse+validate a CIDR string "a.b.c.d/prefix"; return it trimmed or default if invalid. */
    @JvmStatic
    fun validCidrOr(raw: String?, default: String): String {
        // A null input is treated as empty, which then fails the two-part check.
        val s = raw?.trim().orEmpty()
        val parts = s.split('/')
        if (parts.size != 2) return default
        val prefix = parts[1].toIntOrNull() ?: return default
        // Prefixes 0 through 32 are accepted.
        if (prefix !in 0..32) return default
        val octs = parts[0].split('.')
        if (octs.size != 4 || octs.any { it.toIntOrNull()?.let { n -> n in 0..255 } != true }) return default
        return s
    }

    /** Validate domain list: each must look like a real host (>=3 chars, contains a dot, no spaces). */
    @JvmStatic
    fun normalizeDomains(list: List<String>?): List<String>? {
        // Returns null both for a null list and when no entry survives, so callers can skip the
        // write with ?.let.
        if (list == null) return null
        // Example: " Example.COM. " becomes "example.com"; trimEnd removes every trailing dot.
        val norm = list.map { it.trim().lowercase(Locale.ROOT).trimEnd('.') }
            .filter { host ->
                host.length >= 3 && host.length < 254 && host.contains('.') &&
                    !host.any { it.isWhitespace() || it == '/' || it == ':' || it == '*' }
            }
            .distinct()
        // Duplicates that appear after normalizing are removed, and the first occurrence keeps its
        // place.
        return if (norm.isNotEmpty()) norm else null
    }

    /** Validate IPv4 list: each must be a dotted-quad (4 octets 0..255). */
    @JvmStatic
    fun normalizeIpv4s(list: List<String>?): List<String>? {
        // Same null-for-nothing contract as normalizeDomains.
        if (list == null) return null
        val norm = list.map { it.trim() }.filter { ip ->
            val octs = ip.split('.')
            octs.size == 4 && octs.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
        }.distinct()
        return if (norm.isNotEmpty()) norm else null
    }

    /** Comma-separated split positions ("midsld" or 1..200); "1,midsld" when empty or invalid. */
    @JvmStatic
    fun normalizeSplitPositions(raw: String?): String {
        // Input is lowercased, so "MidSLD" is accepted as "midsld".
        val s = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (s.isNotEmpty()) {
            val parts = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isNotEmpty()) {
                // The list is all-or-nothing: "1,midsld,5" passes as it is, but "1,0" or "1,foo"
                // turns the whole value into the default.
                val valid = parts.all { it == "midsld" || it.toIntOrNull()?.let { n -> n in 1..200 } == true }
                // The output is rejoined without spaces, so "3 , midsld" becomes "3,midsld".
                return if (valid) parts.joinToString(",") else "1,midsld"
            }
        }
        return "1,midsld"
    }

    /** Keep only valid split positions ("host+3" or 1..200). */
    @JvmStatic
    fun normalizeSplitList(list: ArrayList<String>): List<String> {
        // Unlike normalizeSplitPositions, this accepts the token "host+3" and not "midsld", and it
        // drops invalid entries one by one instead of rejecting the list.
        val norm = list.map { it.trim().lowercase(Locale.ROOT) }
            .filter { it == "host+3" || it.toIntOrNull()?.let { n -> n in 1..200 } == true }
        // Example: ["2", "host+3", "0", "2"] becomes ["2", "host+3"]; the first-seen order is
        // kept.
        return if (norm.isEmpty()) emptyList() else norm.distinct()
    }

    /** Validate a https:// or https+local:// DoH URL (no whitespace/quotes). */
    @JvmStatic
    fun sanitizeDohUrl(raw: String?): String? {
        // A null input becomes empty and then fails the length check.
        val url = raw?.trim().orEmpty()
        // Shorter than 12 or longer than 200 characters is rejected.
        if (url.length < 12 || url.length > 200) return null
        val ok = url.startsWith("https://") || url.startsWith("https+local://")
        if (!ok) return null
        // A URL containing whitespace or quote characters is rejected as a whole, not cleaned.
        if (url.any { it.isWhitespace() || it == '"' || it == '\'' }) return null
        return url
    }

    /** Trimmed, non-empty strings of a JSON array. */
    @JvmStatic
    fun stringList(arr: JSONArray): ArrayList<String> {
        // Non-string items are converted with optString, and entries that are blank after trimming
        // are skipped.
        val list = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim()
            if (s.isNotEmpty()) list.add(s)
        }
        return list
    }

    // ==========================================================================
    // Sync entrypoints
    // ==========================================================================

    /** Forced background sync. */
    @JvmStatic
    fun requestSync(context: Context, reason: String) {
        // force = true skips the 20-minute throttle and the offline fallback in fetchAndApplyPack,
        // but a sync that is already running still causes it to return.
        triggerSync(context.applicationContext, reason, true)
    }

    @JvmStatic
    fun triggerSync(context: Context, reason: String, force: Boolean) {
        // The application context is used so the worker thread does not keep the caller's context
        // alive.
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The throttle is based on the last attempt, not the last success, so failed fetches are
        // also limited to one every 20 minutes.
        if (!force) {
            val last = prefs.getLong("last_attempt_ms", 0L)
            // A stored time of 0 means no attempt has been made yet, so the first call always goes
            // ahead.
            if (last > 0L && now - last < MIN_SYNC_INTERVAL_MS) return
        }
        // If another worker holds the flag, this call returns at once and does not queue a second
        // sync.
        if (!fetchRunning.compareAndSet(false, true)) return
        // The attempt time is recorded before the thread starts, so a concurrent non-forced call
        // is throttled even if this sync fails.
        prefs.edit().putLong("last_attempt_ms", now).apply()
        // If creating or starting the thread throws, onFailure clears the flag; without that, the
        // flag would stay set and block every later sync.
        runCatching {
            Thread {
                try {
                    fetchAndApplyPack(app, force)
                } catch (t: Throwable) {
                    // Only the exception's class name and the reason are logged.
                    Log.w(TAG, "sync failed reason=$reason err=${t.javaClass.simpleName}")
                } finally {
                    // The flag is cleared on every exit from the worker, whether it returned
                    // normally or threw.
                    fetchRunning.set(false)
                }
            }.apply {
                name = "novps-pack-sync"
                isDaemon = true
                start()
            }
        }.onFailure {
            // This path runs only when the thread itself could not start, since errors inside the
            // thread are caught there.
            fetchRunning.set(false)
            CrashGuard.logCrash(app, "NovpsRemotePack.thread", it)
        }
    }

    /**
     * Synchronous alias of fetchAndApplyPack. It blocks on network I/O, so it has to run off the
     * main thread, and it ignores the fetchRunning guard.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun loadRemotePack(context: Context, force: Boolean): ApplyResult = fetchAndApplyPack(context, force)

    /**
     * Returns the first ApplyResult that succeeds; on failure it returns a result with version 0
     * and ok=false, and the stage tells whether an earlier pack is still in effect.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun fetchAndApplyPack(context: Context, force: Boolean): ApplyResult {
        // The file path and the preferences are resolved from the application context so both are
        // the same for every caller.
        val app = context.applicationContext
        // Seed the applied-file from the bundled assets pack when it is missing.
        val current = File(app.filesDir, "novps_pack_applied.json")
        // The bundled asset is copied only when no applied file exists yet and it passes
        // parsePack, so a later offline fallback always has a valid file to read.
        if (!current.isFile) {
            runCatching {
                val txt = app.assets.open("novps_pack_defaults.json")
                    .bufferedReader().use { it.readText() }
                // Errors while reading the asset are swallowed, and the sync goes on to the
                // network.
                if (parsePack(txt) != null) current.writeText(txt)
            }
        }
        // URLs are tried in list order, and the first pack that applies successfully ends the
        // loop.
        for (u in PACK_URLS) {
            val txt = if (u.startsWith("https://")) {
                fetchPackUrlPhysical(app, u)
            } else {
                null
            }
            if (txt == null) continue
            // Downloaded text whose marker is not in KNOWN_MARKERS, or whose pack_version is below
            // 1, is skipped and the next URL is tried.
            val pack = parsePack(txt) ?: continue
            // min_app_version_code gate: skip packs requiring a newer APK (this build: 29928432).
            val minApp = pack.optLong("min_app_version_code", 0L)
            // Example: a pack with min_app_version_code 30000000 is above the build code in this
            // check, so it is skipped with status "min-app-version"; 0 or a missing value always
            // passes.
            if (minApp > 0L && 29928432L < minApp) {
                setLastStatus(app, "min-app-version")
                continue
            }
            // applyPack catches its own errors, so a bad pack gives ok = false and the loop moves
            // on to the next URL.
            val result = applyPack(app, pack)
            val stage = result.stage
            val effectiveVersion = result.packVersion
            // The sync time, version and status are stored only after a successful apply; the
            // offline fallback below does not update them.
            if (result.ok) {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                    .putInt(KEY_APPLIED_VERSION, effectiveVersion)
                    .putString(KEY_LAST_STATUS, stage)
                    .apply()
                // Persist the applied pack.
                runCatching {
                    // The exact downloaded text is saved so a later offline fallback re-applies
                    // this same pack; a failed write is ignored.
                    File(app.filesDir, "novps_pack_applied.json").writeText(txt)
                }
                // Ask the route manager to reload its lanes.
                runCatching {
                    // Runs after the editor's apply(), so the reload is requested once the new
                    // values are visible in memory.
                    RouteManager.requestLaneReload(app, "novps-remote-pack")
                }
                Log.i(
                    TAG,
                    "applied v=$effectiveVersion stage=$stage [20261103-APK-NOVPS-REMOTE-PACK-V3|20261103-APK-NOVPS-REMOTE-PACK-V8|20261104-APK-NOVPS-REMOTE-PACK-V9|20261104-APK-NOVPS-REMOTE-PACK-V10|20261104-APK-NOVPS-REMOTE-PACK-V11|20261104-NOVPS-PACK-KNOBS-V1|20261103-APK-FIX-VPN-ON-CRASH-V1|20261103-APK-NOVPS-PACK-PHYSICAL-FETCH-V1]"
                )
                return result
            }
        }
        // Only non-forced syncs try the local copies; a forced sync that fails goes straight to
        // the failure status.
        if (!force) {
            // Offline fallback: the cached applied pack, then the bundled defaults
            // (same marker and min-version gates).
            val offline = listOfNotNull(
                File(app.filesDir, "novps_pack_applied.json").takeIf { it.isFile }
                    ?.let { runCatching { it.readText() }.getOrNull() },
                runCatching {
                    // The bundled asset is read second, so it is only used when the cached file is
                    // missing, unreadable or rejected.
                    app.assets.open("novps_pack_defaults.json")
                        .bufferedReader().use { it.readText() }
                }.getOrNull()
            ).firstNotNullOfOrNull { raw ->
                val pack = parsePack(raw) ?: return@firstNotNullOfOrNull null
                // The local copies go through the same version gate as downloads.
                val minApp = pack.optLong("min_app_version_code", 0L)
                if (minApp > 0L && 29928432L < minApp) return@firstNotNullOfOrNull null
                // Each local candidate is written into the preferences again.
                val r = applyPack(app, pack)
                if (r.ok) r else null
            }
            // A non-null result means one local copy was parsed, allowed and applied.
            if (offline != null) {
                setLastStatus(app, "cached-offline")
                // The stage is reported as "cached-offline" whichever local source was used.
                return ApplyResult(offline.packVersion, "cached-offline", offline.ok)
            }
        }
        // A positive value means a download succeeded at some earlier time, so the preferences
        // still hold that pack's settings.
        val applied = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_APPLIED_VERSION, 0)
        // The status string includes the version still in effect, e.g. "fetch-failed-applied-v7".
        if (applied > 0) {
            setLastStatus(app, "fetch-failed-applied-v$applied")
            return ApplyResult(0, "fetch-failed-applied", false)
        }
        setLastStatus(app, "no-good-pack")
        // Reached when nothing has ever been applied from a download, and either no local copy
        // could be used or the sync was forced.
        return ApplyResult(0, "fetch-failed", false)
    }

    /**
     * Fetches a pack URL over the physical networks first, then over the resolved
     * fallback connection; two attempts with a short pause between them.
     */
    private fun fetchPackUrlPhysical(context: Context, url: String): String? {
        // Two rounds, each trying every network it can find and then the resolved connection.
        for (attempt in 0 until 2) {
            val app = context.applicationContext
            // A LinkedHashSet keeps the current network first and removes the duplicate when it is
            // also the underlying one.
            val networks = linkedSetOf<Network>()
            // A failure to read the network state just leaves the set smaller.
            runCatching { AntiblockUtils.getNetworkState(app).network }
                .getOrNull()
                ?.let { networks.add(it) }
            // May add no entry, in which case only the resolved connection below is tried.
            AntiblockUtils.findUnderlyingNetwork(app)?.let { networks.add(it) }
            var txt: String? = null
            for (network in networks) {
                // Each network opens its own connection bound to that network; the first non-null
                // body wins.
                txt = readResponseBody(network.openConnection(URL(url)) as HttpURLConnection)
                if (txt != null) break
            }
            // Used when no bound network returned a body, including when the set is empty.
            if (txt == null) {
                txt = readResponseBody(NetHelper.openResolvedConnection(url))
            }
            if (txt != null) return txt
            // The pause happens only between the two rounds, not after the last one.
            if (attempt == 0) {
                // An interrupt ends the pause early and the interrupt flag is set again, so
                // callers further up still see it.
                try { Thread.sleep(280L) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            }
        }
        return null
    }

    @JvmStatic
    fun readResponseBody(conn: HttpURLConnection): String? {
        // These timeouts cap each connect at 3.5 s and each read wait at 4.5 s, so one failed
        // network does not stall the sync for long.
        conn.connectTimeout = 3_500
        conn.readTimeout = 4_500
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android) 369SeCuRe")
        return try {
            val code = conn.responseCode
            // Any non-2xx status, including 304, counts as no body and lets the caller try the
            // next route.
            if (code !in 200..299) return null
            // The body is read in full and then cut to 1,000,000 characters; any exception while
            // reading gives null.
            conn.inputStream.bufferedReader().use { it.readText() }.take(1_000_000)
        } catch (_: Throwable) {
            null
        } finally {
            // The connection is always disconnected, even after an early return.
            runCatching { conn.disconnect() }
        }
    }

    // ==========================================================================
    // Parsing + apply
    // ==========================================================================

    @JvmStatic
    fun parsePack(raw: String): JSONObject? {
        // Invalid JSON gives null and does not throw.
        return try {
            val obj = JSONObject(raw)
            // Both checks must pass: the marker is compared exactly against KNOWN_MARKERS, and a
            // missing pack_version counts as 0 and is rejected.
            if (obj.optString("marker") in KNOWN_MARKERS && obj.optInt("pack_version", 0) >= 1) obj else null
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun applyPack(context: Context, obj: JSONObject): ApplyResult {
        // The version is read before writing, so the failure result can still report it.
        val v = runCatching { obj.optInt("pack_version", 0) }.getOrDefault(0)
        return try {
            // Any exception from writePackPrefs is caught, logged and turned into an "apply-fail"
            // result with ok = false.
            writePackPrefs(context, obj, v)
        } catch (t: Throwable) {
            Log.w(
                TAG,
                "applyPack failed v=$v err=${t.javaClass.simpleName} [20261103-APK-NOVPS-REMOTE-PACK-V3|20261103-APK-NOVPS-REMOTE-PACK-V8|20261104-APK-NOVPS-REMOTE-PACK-V9|20261104-APK-NOVPS-REMOTE-PACK-V10|20261104-APK-NOVPS-REMOTE-PACK-V11|20261104-NOVPS-PACK-KNOBS-V1|20261103-APK-FIX-VPN-ON-CRASH-V1|20261103-APK-NOVPS-PACK-PHYSICAL-FETCH-V1]"
            )
            // The crash is also handed to CrashGuard.logCrash together with a tag naming this
            // method.
            CrashGuard.logCrash(context, "NovpsRemotePack.applyPack", t)
            ApplyResult(v, "apply-fail", false)
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun writePackPrefs(context: Context, obj: JSONObject, v: Int): ApplyResult {
        var cfPatched = false
        // Every preference key in this method is staged in this one editor and written by the
        // single apply() at the end, so if an exception is thrown before then, none of the staged
        // keys are saved.
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

        // Keys that the pack leaves out are not touched, so values from an earlier pack stay in
        // place; tg_edge_ip_v1 is the one key below that can be removed.
        val note = obj.optString("notes").trim()
        if (note.isNotEmpty()) {
            // The note is cut to its first 200 characters.
            e.putString("pack_note_v1", note.take(200))
        }

        // ---- telegram: CF relay hosts, edge pin, timeouts ----
        val tg = obj.optJSONObject("telegram")
        // Everything in this block depends on telegram.cf_relay being present; the openwrt host is
        // read from telegram outside it.
        val cf = tg?.optJSONObject("cf_relay")
        if (cf != null) {
            // A cellular relay host that is not a string, or is missing, becomes empty and then
            // fails the isValidRemoteHost check below.
            val cellularRelay = cf.optString("cellular_relay_host").trim()
            val relayHosts = ArrayList<String>()
            cf.optJSONArray("relay_hosts")?.let { a ->
                for (i in 0 until a.length()) {
                    val d = a.optString(i).trim()
                    if (d.isNotEmpty()) relayHosts.add(d)
                }
            }
            val mediaWorkerHost = cf.optString("media_worker_host").trim()
            if (mediaWorkerHost.isNotEmpty()) {
                e.putString("media_worker_host_v1", mediaWorkerHost.lowercase(Locale.ROOT))
            }
            // The has() checks mean a boolean is overwritten only when the pack states it; the
            // fallback passed to optBoolean is used only when the value is not a boolean.
            if (cf.has("tls_hello_split")) {
                e.putBoolean("tg_tls_hello_split_v1", cf.optBoolean("tls_hello_split", false))
            }
            if (cf.has("edge_pin")) {
                e.putBoolean("tg_edge_pin_v1", cf.optBoolean("edge_pin", false))
            }
            if (cf.has("edge_ip")) {
                // A present edge_ip that is not a valid dotted quad removes the stored pin instead
                // of leaving the old one.
                val ips = normalizeIpv4s(listOf(cf.optString("edge_ip")))
                val d = ips?.firstOrNull()
                if (d != null) e.putString("tg_edge_ip_v1", d) else e.remove("tg_edge_ip_v1")
            }
            // Values outside 800..15000 ms, including the -1 used when the key is missing, are
            // ignored and the old value stays.
            cf.optLong("connect_timeout_ms", -1L).takeIf { it in 800L..15000L }?.let {
                e.putLong("tg_connect_timeout_ms_v1", it)
            }
            if (cf.has("media_1")) {
                e.putBoolean("tg_media_1_v1", cf.optBoolean("media_1", true))
            }
            if (cf.has("cellular_skip_direct_dc")) {
                e.putBoolean("tg_cell_skip_dc_v1", cf.optBoolean("cellular_skip_direct_dc", true))
            }
            // Dial timeouts are kept only when they fall in 3..30 seconds; 0 stands for missing
            // and fails the range.
            cf.optLong("dial_timeout_lte_sec", 0L).takeIf { it in 3L..30L }?.let {
                e.putLong("dial_lte_cf_sec_v1", it)
            }
            cf.optLong("dial_timeout_wifi_sec", 0L).takeIf { it in 3L..30L }?.let {
                e.putLong("dial_wifi_cf_sec_v1", it)
            }
            // The order values are kept as given, only trimmed, and joined with commas; an empty
            // array leaves the stored order as it is.
            val orderCsv = ArrayList<String>()
            cf.optJSONArray("prefer_order")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val value = arr.optString(i).trim()
                    if (value.isNotEmpty()) orderCsv.add(value)
                }
            }
            if (orderCsv.isNotEmpty()) e.putString("cf_prefer_order_v1", orderCsv.joinToString(","))

            // The cellular relay is lowercased to match the lowercased relay_hosts list below.
            val patchCandidate = if (cellularRelay.isBlank()) "" else cellularRelay.trim().lowercase(Locale.ROOT)
            // Only relay hosts that pass isValidRemoteHost are used for patching.
            val patchHosts = relayHosts.map { it.trim().lowercase(Locale.ROOT) }
                .filter { HostValidator.isValidRemoteHost(it) }
            // The proxy file is patched only when at least one host, the cellular relay or one
            // from the list, passes validation.
            if (HostValidator.isValidRemoteHost(patchCandidate) || patchHosts.isNotEmpty()) {
                HostValidator.ensureInitialized(context)
                // File lookups and the bundled copy use the application context.
                val ctx = context.applicationContext
                // Existing proxy config in internal storage, then external; else a new internal file.
                val dst = File(ctx.filesDir, "tg_cf_web_proxy.json").takeIf { it.isFile }
                    ?: File(ctx.getExternalFilesDir(null), "tg_cf_web_proxy.json").takeIf { it.isFile }
                    ?: File(ctx.filesDir, "tg_cf_web_proxy.json")
                // Holding HostValidator.lock while checking, copying and patching dst means the
                // steps happen under one lock.
                val patched = synchronized(HostValidator.lock) {
                    // When no config file exists yet, the bundled one is copied first so there is
                    // something to patch.
                    if (!dst.isFile) {
                        HostValidator.copyBundledConfig(ctx, dst)
                    }
                    if (dst.isFile) {
                        // The cellular relay comes first; if it is not valid, the first valid
                        // listed host is used.
                        val relay = patchCandidate.takeIf { HostValidator.isValidRemoteHost(it) } ?: patchHosts.firstOrNull()
                        if (relay != null) {
                            // After this, cachedConfig is set to null.
                            HostValidator.patchExistingSync(dst, relay, patchHosts)
                            // Clearing the cached config means the patched file is read next time
                            // instead of an older copy in memory.
                            HostValidator.cachedConfig = null
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
                if (patched) {
                    // cfPatched makes the returned stage "cf-relay-applied" instead of
                    // "prefs-only".
                    HostValidator.scheduleRemoteSync(ctx)
                    cfPatched = true
                }
            }

            // Enable the local WSS path when the pack asks for it and it is not enabled yet.
            if (cf.optBoolean("enable_local_wss", false) && !AntiblockUtils.isNoVpsEnabled(context)) {
                // These preferences live in a separate file and are written with their own
                // immediate apply(), so they are saved even if the main editor is never applied.
                val tgPrefs = context.getSharedPreferences("telegram_novps_v1", Context.MODE_PRIVATE)
                // The bridge secret is set up before the sync request and the readiness check that
                // follow.
                AntiblockUtils.ensureBridgeSecret(context)
                HostValidator.ensureInitialized(context)
                requestSync(context, "novps-enable")
                if (LocalBridge.isReady(context.applicationContext)) {
                    tgPrefs.edit().putBoolean("enabled_v1", true).apply()
                    AntiblockUtils.syncTelegramApps(context)
                    RouteManager.refreshTelegramNovps(context)
                } else {
                    tgPrefs.edit().putBoolean("enabled_v1", false).apply()
                }
            } else if (cf.optBoolean("enable_local_wss", false)) {
                // When enable_local_wss is true and isNoVpsEnabled already returns true, only
                // onNoVpsResume is called.
                AntiblockUtils.onNoVpsResume(context)
            }
        }
        // OpenWRT LAN locator (config-only). Accepts "host:port" or bare hostname.
        tg?.optString("openwrt_lan_host")?.trim()?.takeIf { it.isNotBlank() }?.let { lan ->
            var lanHost: String
            // A null port means nothing is written for openwrt_lan_port_v1, so a port stored by an
            // earlier pack stays.
            var lanPort: Int?
            val sep = lan.lastIndexOf(':')
            // A colon at index 0 or as the last character means there is no usable host:port
            // split, so ":80" and "router:" are stored as they are.
            if (sep <= 0 || sep >= lan.length - 1) {
                lanHost = lan
                lanPort = null
            } else {
                val h = lan.substring(0, sep).trim()
                val p = lan.substring(sep + 1).trim().toIntOrNull()
                // If the host part is only whitespace, the whole original string is kept as the
                // host.
                if (h.isEmpty()) {
                    lanHost = lan
                    lanPort = null
                } else {
                    lanHost = h
                    lanPort = p
                }
            }
            // Only the host part goes under this key, which getOpenwrtLanHost reads.
            e.putString("openwrt_lan_host_v1", lanHost)
            // The port is stored as an Int under its own key.
            if (lanPort != null) e.putInt("openwrt_lan_port_v1", lanPort)
        }

        // ---- IG: dns_lane mode ----
        obj.optJSONObject("instagram")?.let { ig ->
            if (ig.has("dns_lane_preferred")) {
                // This is the key usesDnsLane reads for Instagram; the has() check keeps the
                // default of true when the pack leaves it out.
                e.putBoolean("ig_dns_lane_v1", ig.optBoolean("dns_lane_preferred", true))
            }
            if (ig.has("mqtt_ecs")) {
                e.putBoolean("ig_mqtt_ecs_v1", ig.optBoolean("mqtt_ecs", true))
            }
        }

        // ---- WhatsApp: dns_lane mode + OOB relay + graph ----
        obj.optJSONObject("whatsapp")?.let { wa ->
            if (wa.has("dns_lane_preferred")) {
                // This is the key usesDnsLane reads for WhatsApp.
                e.putBoolean("wa_dns_lane_v1", wa.optBoolean("dns_lane_preferred", true))
            }
            if (wa.has("enable_oob_relay")) {
                e.putBoolean("wa_oob_relay_v1", wa.optBoolean("enable_oob_relay", true))
            }
            if (wa.has("enable_graph_hosts")) {
                e.putBoolean("wa_graph_v1", wa.optBoolean("enable_graph_hosts", true))
            }
        }

        // ---- kill-switches ----
        obj.optJSONObject("kill_switches")?.let { ks ->
            if (ks.has("block_vps_failover")) {
                // isBlockVpsFailover reads this key and defaults to true while it is unset.
                e.putBoolean("block_vps_failover_v1", ks.optBoolean("block_vps_failover", true))
            }
            // disable_broken_cf_host
            val broken = ArrayList<String>()
            // Host names are trimmed and lowercased but not otherwise checked.
            ks.optJSONArray("disable_broken_cf_host")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val h = arr.optString(i).trim().lowercase(Locale.ROOT)
                    if (h.isNotEmpty()) broken.add(h)
                }
            }
            // An empty or missing list leaves the previously stored disabled hosts in place.
            if (broken.isNotEmpty()) e.putString("disabled_cf_hosts_v1", broken.joinToString(","))
            // force_safe_direct per-entry (group -> "1"/"0")
            ks.optJSONObject("force_safe_direct")?.let { safeDirectObj ->
                val m = LinkedHashMap<String, String>()
                // The whole stored value is replaced, so a group left out of this object is no
                // longer forced.
                val keys = safeDirectObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val host = key.trim().lowercase(Locale.ROOT)
                    // Any value that is not a boolean true is stored as "0".
                    val value = if (safeDirectObj.optBoolean(key, false)) "1" else "0"
                    m[host] = value
                }
                // Produces the "group=1;group=0" format that isForcedSafeDirect parses.
                e.putString("force_safe_direct_v1", m.entries.joinToString(";") { "${it.key}=${it.value}" })
            }
        }

        // ---- service_tiers (dns_lane control plane) ----
        obj.optJSONObject("service_tiers")?.let { st ->
            val m = LinkedHashMap<String, String>()
            // The stored string is replaced as a whole; an empty service_tiers object clears every
            // tier.
            val keys = st.keys()
            while (keys.hasNext()) {
                val svc = keys.next()
                val lane = st.optString(svc).trim().lowercase(Locale.ROOT)
                // Tiers are lowercased before storing, and entries with an empty tier are dropped.
                if (lane.isNotEmpty()) m[svc.trim().lowercase(Locale.ROOT)] = lane
            }
            // Produces the "service=tier" format that getServiceTier parses.
            e.putString("service_tiers_v1", m.entries.joinToString(";") { "${it.key}=${it.value}" })
        }

        // ---- discord ----
        obj.optJSONObject("discord")?.let { dc ->
            dc.optJSONArray("domains")?.let { arr ->
                val list = ArrayList<String>()
                // Domains are only trimmed and lowercased, not passed through normalizeDomains.
                for (i in 0 until arr.length()) {
                    val h = arr.optString(i).trim().lowercase(Locale.ROOT)
                    if (h.isNotEmpty()) list.add(h)
                }
                if (list.isNotEmpty()) e.putString("discord_domains_v1", list.joinToString(","))
            }
            dc.optJSONObject("tls_fragment")?.let { fr ->
                fr.optString("packets").trim().takeIf { it.isNotEmpty() }?.let { e.putString("discord_frag_packets_v1", it) }
                // The fragment values are stored as the raw strings from the pack, without
                // checking them as numbers.
                fr.optString("length").trim().takeIf { it.isNotEmpty() }?.let { e.putString("discord_frag_length_v1", it) }
                // Each fragment field is written only when it is non-blank, so a partial block
                // updates just those fields.
                fr.optString("interval").trim().takeIf { it.isNotEmpty() }?.let { e.putString("discord_frag_interval_v1", it) }
            }
            dc.optJSONObject("tlsrec")?.let { r ->
                if (r.has("enabled")) {
                    // An enabled value that is not a boolean falls back to true.
                    e.putBoolean("discord_tlsrec_v1", r.optBoolean("enabled", true))
                }
                // When split_pos is present but invalid, "1,midsld" is stored; when it is missing,
                // nothing is written.
                normalizeSplitPositions(r.optString("split_pos")).takeIf { r.has("split_pos") }
                    ?.let { splitPos -> e.putString("discord_split_pos_v1", splitPos) }
            }
            // The second flag is written together with the QUIC value whenever allow_quic_udp443
            // is present.
            if (dc.has("allow_quic_udp443")) {
                e.putBoolean("discord_allow_quic_v1", dc.optBoolean("allow_quic_udp443", true))
                // Since this is always true when written, the preferences show whether a pack has
                // ever set the QUIC option.
                e.putBoolean("discord_quic_set_v2", true)
            }
            // Probe timeouts are kept only within 2000..15000 ms; 0 stands for missing and is
            // ignored.
            dc.optInt("http_probe_timeout_ms", 0).takeIf { it in 2000..15000 }?.let {
                e.putInt("discord_http_probe_ms_v1", it)
            }
            // DoH timeouts are kept only within 1000..12000 ms.
            dc.optInt("dns_doh_timeout_ms", 0).takeIf { it in 1000..12000 }?.let {
                e.putInt("discord_dns_timeout_ms_v1", it)
            }
        }

        // ---- gemini ----
        obj.optJSONObject("gemini")?.let { gm ->
            gm.optJSONArray("unlock_full_hosts")?.let { arr ->
                val list = ArrayList<String>()
                // Writes the same key as smart_dns.gemini_unlock_full_hosts further down, which
                // runs later, so a non-empty smart_dns list takes precedence.
                for (i in 0 until arr.length()) {
                    val h = arr.optString(i).trim().lowercase(Locale.ROOT)
                    if (h.isNotEmpty()) list.add(h)
                }
                if (list.isNotEmpty()) e.putString("gemini_unlock_hosts_v1", list.joinToString(","))
            }
            // The magic DNS timeout is kept only within 2000..12000 ms.
            gm.optInt("magic_dns_timeout_ms", 0).takeIf { it in 2000..12000 }?.let {
                e.putInt("gemini_magic_timeout_ms_v1", it)
            }
            if (gm.has("skip_vps_routes_when_exit_down")) {
                // shouldSkipVpsWhenExitDown reads this key and defaults to true.
                e.putBoolean("gemini_skip_vps_exit_down_v1", gm.optBoolean("skip_vps_routes_when_exit_down", true))
            }
            // An invalid or missing URL leaves the previously stored preferred DoH in place.
            sanitizeDohUrl(gm.optString("preferred_unlock_doh"))?.let { url ->
                e.putString("gemini_preferred_doh_v1", url)
            }
            gm.optJSONArray("avoid_unlock_doh")?.let { arr ->
                val urls = stringList(arr).mapNotNull { sanitizeDohUrl(it) }
                // Invalid URLs are dropped one at a time; the key is written only if at least one
                // is left.
                if (urls.isNotEmpty()) e.putString("gemini_avoid_doh_v1", urls.joinToString(","))
            }
        }

        // ---- per-app overrides (youtube / instagram / whatsapp / telegram file DC) ----
        putAppOverrides(e, obj)

        // ---- smart_dns: provider, bootstrap IPs, gemini unlock hosts ----
        obj.optJSONObject("smart_dns")?.let { sd ->
            sd.optString("provider_id").trim().takeIf { it.isNotEmpty() }?.let { pid ->
                if (SmartDns.providers.any { it.id == pid }) {
                    // The provider id is compared exactly against SmartDns.providers; an unknown
                    // id is ignored.
                    e.putString("smart_dns_provider_v1", pid)
                    // Also mirror into the app settings prefs.
                    val normalizedPid = SmartDns.normalize(pid)
                    // This write has its own apply(), separate from the main editor.
                    context.getSharedPreferences("antiblock_apps", Context.MODE_PRIVATE)
                        .edit().putString("smart_dns_provider_v1", normalizedPid).apply()
                    Log.i(
                        "AntiblockVPN",
                        "SmartDns[APK-DNS-DIRECT-V2|APK-SMARTDNS-HOME-EGRESS-V3|APK-GEMINI-DNS-INDEPENDENT-V2|APK-SMARTDNS-AUTO-HEALTH-V2|20261102-DNS-DOH-INDEPENDENT-V1|20261102-GEMINI-DNS-MAGIC-V1|20261103-APK-GEMINI-DNS-COMSS-FIRST-V1|20261103-APK-GEMINI-DNS-COMSS-ONLY-V2|20261103-APK-GEMINI-COMPANION-MATCH-V1|20261104-APK-GEMINI-COUNTRY-COMSS-V3|20261104-APK-GEMINI-COUNTRY-WEBPA-POOL-V4|20261104-APK-GEMINI-NO-POOL-PIN-V5|20261104-APK-GEMINI-COUNTRY-MAGIC-V6]: provider=" +
                            SmartDns.dohUrlFor(normalizedPid)
                    )
                }
            }
            // The object is stored as JSON text with no checks; getSmartDnsBootstrap validates it
            // when it reads it.
            sd.optJSONObject("bootstrap_ips")?.let { bi ->
                e.putString("smart_dns_bootstrap_v1", bi.toString())
            }
            // smart_dns.gemini_unlock_full_hosts → gemini_unlock_hosts_v1 (same key as
            // gemini.unlock_full_hosts).
            sd.optJSONArray("gemini_unlock_full_hosts")?.let { arr ->
                val list = ArrayList<String>()
                // Hosts are only trimmed and lowercased, as in the gemini block.
                for (i in 0 until arr.length()) {
                    val h = arr.optString(i).trim().lowercase(Locale.ROOT)
                    if (h.isNotEmpty()) list.add(h)
                }
                // This list replaces any value gemini.unlock_full_hosts set earlier in this same
                // editor.
                if (list.isNotEmpty()) e.putString("gemini_unlock_hosts_v1", list.joinToString(","))
            }
        }

        // A single asynchronous apply() writes everything staged above.
        e.apply()

        // The stage reports whether the proxy file was patched; the preference writes always count
        // as success.
        val stage = if (cfPatched) "cf-relay-applied" else "prefs-only"
        // Reaching this line returns ok = true; errors surface only as exceptions, which applyPack
        // catches.
        return ApplyResult(v, stage, true)
    }

    /**
     * Apply the per-app override blocks (youtube / instagram / whatsapp / telegram
     * file DC) onto their pref keys, each value validated first.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun putAppOverrides(e: SharedPreferences.Editor, obj: JSONObject) {
        // A missing array is replaced by an empty JSONArray, so normalizeDomains returns null and
        // nothing is written.
        obj.optJSONObject("youtube")?.let { yt ->
            normalizeDomains(stringList(yt.optJSONArray("domains") ?: JSONArray()))
                ?.let { e.putString("yt_domains_v1", it.joinToString(",")) }
            // The extras list is stored separately from the domains list, under its own key.
            normalizeDomains(stringList(yt.optJSONArray("domain_extras") ?: JSONArray()))
                ?.let { e.putString("yt_domain_extras_v1", it.joinToString(",")) }
            // The DoH URL must pass sanitizeDohUrl, otherwise the old value stays.
            sanitizeDohUrl(yt.optString("doh_url"))?.let { e.putString("yt_doh_v1", it) }
            normalizeIpv4s(stringList(yt.optJSONArray("doh_ips") ?: JSONArray()))
                ?.let { e.putString("yt_doh_ips_v1", it.joinToString(",")) }
            // The QUIC fallback of false applies only when allow_quic is present but not a
            // boolean.
            if (yt.has("allow_quic")) {
                e.putBoolean("yt_quic_v1", yt.optBoolean("allow_quic", false))
            }
            yt.optJSONObject("tls_fragment")?.let { fr ->
                fr.optString("packets").trim().takeIf { it.isNotEmpty() }?.let { e.putString("yt_frag_packets_v1", it) }
                fr.optString("length").trim().takeIf { it.isNotEmpty() }?.let { e.putString("yt_frag_length_v1", it) }
                fr.optString("interval").trim().takeIf { it.isNotEmpty() }?.let { e.putString("yt_frag_interval_v1", it) }
            }
        }
        // This block shares the instagram object with writePackPrefs, which has already handled
        // its dns_lane and mqtt flags.
        obj.optJSONObject("instagram")?.let { ig ->
            ig.optString("ecs_client_ip").trim().takeIf { it.isNotEmpty() }?.let { e.putString("ig_ecs_ip_v1", it) }
            // The ECS IP is stored trimmed but unchecked; the prefix is stored as given.
            if (ig.has("ecs_prefix")) {
                // The prefix is not range-checked here.
                e.putInt("ig_ecs_prefix_v1", ig.optInt("ecs_prefix", 24))
            }
            // Passing "" as the default turns an invalid CIDR into a skipped write.
            validCidrOr(ig.optString("meta_edge_cidr"), "").takeIf { it.isNotEmpty() }
                ?.let { meta -> e.putString("ig_meta_cidr_v1", meta) }
            sanitizeDohUrl(ig.optString("doh_url_local"))?.let { e.putString("ig_doh_local_v1", it) }
            // Only a host that passes normalizeDomains is stored, in its normalized lowercase
            // form.
            normalizeDomains(listOf(ig.optString("doh_host")))?.let { d ->
                e.putString("ig_doh_host_v1", d.first())
            }
            // IPs are kept only when they pass normalizeIpv4s.
            normalizeIpv4s(stringList(ig.optJSONArray("doh_ips") ?: JSONArray()))
                ?.let { e.putString("ig_doh_ips_v1", it.joinToString(",")) }
            sanitizeDohUrl(ig.optString("quad9_doh_url_local"))?.let { e.putString("ig_q9_local_v1", it) }
            normalizeIpv4s(stringList(ig.optJSONArray("quad9_ips") ?: JSONArray()))
                ?.let { e.putString("ig_q9_ips_v1", it.joinToString(",")) }
            // Split positions are joined with semicolons here, unlike the comma-joined lists
            // elsewhere.
            ig.optJSONArray("split_pos")?.let { arr ->
                stringList(arr).let { list ->
                    normalizeSplitList(list).takeIf { it.isNotEmpty() }?.let { ordered ->
                        e.putString("ig_split_v1", ordered.joinToString(";"))
                    }
                }
            }
            // Extra domains are normalized and deduplicated before storing.
            normalizeDomains(stringList(ig.optJSONArray("domain_extras") ?: JSONArray()))
                ?.let { e.putString("ig_domain_extras_v1", it.joinToString(",")) }
        }
        // These wa_ecs_* keys are the ones getEcsSpec reads.
        obj.optJSONObject("whatsapp")?.let { wa ->
            wa.optString("ecs_client_ip").trim().takeIf { it.isNotEmpty() }?.let { e.putString("wa_ecs_ip_v1", it) }
            if (wa.has("ecs_prefix")) {
                e.putInt("wa_ecs_prefix_v1", wa.optInt("ecs_prefix", 24))
            }
            validCidrOr(wa.optString("meta_edge_cidr"), "").takeIf { it.isNotEmpty() }
                ?.let { meta -> e.putString("wa_meta_cidr_v1", meta) }
            sanitizeDohUrl(wa.optString("doh_url_local"))?.let { e.putString("wa_doh_local_v1", it) }
            normalizeIpv4s(stringList(wa.optJSONArray("doh_ips") ?: JSONArray()))
                ?.let { e.putString("wa_doh_ips_v1", it.joinToString(",")) }
            sanitizeDohUrl(wa.optString("cf_doh_url_local"))?.let { e.putString("wa_cf_doh_local_v1", it) }
            normalizeIpv4s(stringList(wa.optJSONArray("cf_doh_ips") ?: JSONArray()))
                ?.let { e.putString("wa_cf_doh_ips_v1", it.joinToString(",")) }
            // Only written when the key is present.
            if (wa.has("noise_split_pos")) {
                // Values outside the range are clamped rather than rejected.
                val v = wa.optInt("noise_split_pos", 1)
                // Example: 0 becomes 1 and 500 becomes 200.
                e.putInt("wa_noise_split_v1", v.coerceIn(1, 200))
            }
            // Uses the same normalizeSplitList rule and semicolon join as the Instagram split
            // positions.
            wa.optJSONArray("tls_split_pos")?.let { arr ->
                stringList(arr).let { list ->
                    normalizeSplitList(list).takeIf { it.isNotEmpty() }?.let { ordered ->
                        e.putString("wa_tls_split_v1", ordered.joinToString(";"))
                    }
                }
            }
            // The media split positions go under their own key.
            wa.optJSONArray("media_split_pos")?.let { arr ->
                stringList(arr).let { list ->
                    normalizeSplitList(list).takeIf { it.isNotEmpty() }?.let { ordered ->
                        e.putString("wa_media_split_v1", ordered.joinToString(";"))
                    }
                }
            }
            // Both WhatsApp extra-domain lists are normalized in the same way.
            normalizeDomains(stringList(wa.optJSONArray("domain_extras") ?: JSONArray()))
                ?.let { e.putString("wa_domain_extras_v1", it.joinToString(",")) }
            normalizeDomains(stringList(wa.optJSONArray("media_domain_extras") ?: JSONArray()))
                ?.let { e.putString("wa_media_extras_v1", it.joinToString(",")) }
        }
        // Runs only when the pack has telegram.file_dc.
        obj.optJSONObject("telegram")?.optJSONObject("file_dc")?.let { tf ->
            if (tf.has("race")) {
                e.putBoolean("tg_file_dc_race_v1", tf.optBoolean("race", true))
            }
            // A grace value from 0 to 10,000 ms is accepted, so 0 is valid; -1 marks a missing key
            // and is rejected.
            tf.optLong("grace_ms", -1L).takeIf { it in 0L..10_000L }?.let {
                e.putLong("tg_file_dc_grace_v1", it)
            }
            // The cooldown must be between 1 second and 86,400,000 ms (24 h).
            tf.optLong("cooldown_ms", -1L).takeIf { it in 1000L..86_400_000L }?.let {
                e.putLong("tg_file_dc_cooldown_v1", it)
            }
            // The suffix is 2 to 8 characters, starts with '-', and is letters or digits after
            // that; "-" alone and "-a_b" are rejected.
            tf.optString("media_suffix").trim().let { sfx ->
                if (sfx.length in 2..8 && sfx.startsWith("-") &&
                    sfx.drop(1).all { it.isLetterOrDigit() }) {
                    // An invalid suffix leaves the previously stored suffix in place.
                    e.putString("tg_file_dc_suffix_v1", sfx)
                }
            }
            // The host map is rebuilt from scratch each time, so the stored JSON holds only
            // entries that pass validation.
            tf.optJSONObject("hosts")?.let { hosts ->
                val obj = JSONObject()
                // Only keys "1" to "5" are read; any other key in the hosts object is ignored.
                for (k in listOf("1", "2", "3", "4", "5")) {
                    // A missing key gives an empty string, which normalizeDomains rejects, so that
                    // key is skipped.
                    normalizeDomains(listOf(hosts.optString(k)))
                        ?.let { hs -> obj.put(k, hs.first()) }
                }
                // When no entry passes validation, the previously stored map is kept.
                if (obj.length() > 0) e.putString("tg_file_dc_hosts_v1", obj.toString())
            }
        }
    }
}

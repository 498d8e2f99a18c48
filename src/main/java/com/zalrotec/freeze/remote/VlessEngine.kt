package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Log
import app.vpn.VpnState
import com.zalrotec.freeze.CrashLog
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object VlessEngine {

    // QUIC (UDP/443) блокируется правилами, пока false.
    private const val ALLOW_QUIC = false
    /**
     * launchXray probes this fixed port both for a stale listener and for readiness, whatever
     * socksPort was passed to the config builders.
     */
    const val LOCAL_PORT = 10809      // общий SOCKS для white / vps / direct
    /**
     * The restart paths compare lastMode only against MODE_DIRECT_PROXY. Any other value falls
     * through to the chain or single-link branches, and the start methods here record only
     * MODE_VPS_PROXY or MODE_DIRECT_PROXY.
     */
    const val MODE_DIRECT_PROXY = 2
    const val MODE_VPS = 0
    const val MODE_VPS_PROXY = 1
    private const val SO_NAME    = ""
    private const val TAG = "VlessEngine"
    const val TELEGRAM_PORT = 10808   // отдельный SOCKS только для Telegram traffic

    /**
     * Set true only by a successful startChain. The other start paths clear it when they succeed,
     * and tvStop always clears it.
     */
    @Volatile
    var isChainMode = false
        private set
    /**
     * Set by launchXray once SOCKS answers, or by tvStart from the core's Boolean result. It is
     * cleared on failed or cancelled launches and by tvStop, and the watchdog loop keeps running
     * only while it is true.
     */
    @Volatile
    var isRunning = false
        private set
    @Volatile private var lastBypass = false
    @Volatile private var lastCtx: Context? = null
    /**
     * Non-null only after a successful chain start. restartSilent and the watchdog use it to
     * choose startChain over start.
     */
    @Volatile private var lastEntryUri: String? = null
    /**
     * Together with lastProxyHost, lastProxyUser and lastProxyPass, this is written only by a
     * successful startDirectProxy and replayed on restarts in direct-proxy mode.
     */
    @Volatile private var lastProxyPort = 0
    // true только после явного запуска. stop() снимает разрешение — launchXray
    // проверит это и откажет, чтоб Xray не поднялся после STOP.
    @Volatile private var launchAllowed = false

    // true → SOCKS на LOCAL_PORT слушает на всех интерфейсах
    @Volatile var listenAll = false
    /**
     * Read at config-build time, so changing listenAll affects only configs generated afterwards.
     * generateConfig in testMode ignores it.
     */
    private val listenAddr: String get() = if (listenAll) "0.0.0.0" else "127.0.0.1"

    /**
     * Only launchXray assigns a spawned process here, and restartSilent nulls it. launchXray
     * compares identity with this field to detect that a newer launch or a restart took over while
     * it was waiting.
     */
    @Volatile var process: Process? = null
        private set
    /**
     * The watchdog thread currently guarding a binary launch. startWatchdog replaces it and
     * restartSilent interrupts and drops it.
     */
    @Volatile private var watchdog: Thread? = null

    /**
     * Each entry becomes a domain: matcher, without filtering, in the direct routing rule and in
     * the DNS servers when bypassRussia is on. customDomains, by contrast, are blank-filtered and
     * trimmed first.
     */
    val DEFAULT_RU_DOMAINS = listOf(
        "yandex.ru", "yandex.com", "yandex.net", "", "yastatic.net", "yandex.st",
        "yandexcloud.net", "cloud.yandex.ru", "disk.yandex.ru", "mail.yandex.ru",
        "music.yandex.ru", "market.yandex.ru", "taxi.yandex.ru", "", "",
        "", "vkontakte.ru", "", "userapi.com",
        "mail.ru", "imgsmail.ru", "", "", "cloud.mail.ru", "sberbank.ru", "sber.ru",
        "online.sberbank.ru", "sbermarket.ru", "", "tinkoff.ru", "tbank.ru",
        "", "alfabank.ru", "", "gosuslugi.ru", "",
        "", "", "kremlin.ru", "", "",
        "megafon.ru", "beeline.ru", "tele2.ru", "", "rostelecom.ru", "",
        "ozon.ru", "wildberries.ru", "", "avito.ru", "citilink.ru", "dns-shop.ru",
        "mvideo.ru", "", "aeroflot.ru", "", "pobeda.aero",
        "kinopoisk.ru", "", "rutube.ru", "dzen.ru", "",
        "lenta.ru", "", "tass.ru", "kommersant.ru",
        "", "", "gazeta.ru", "", "", "", "",
        "pikabu.ru", "auto.ru", "cian.ru", "domclick.ru"
    )

    // ─────────────────────────────────────────────────────────────────────────
    // ДИАГНОСТИКА ВХОДОВ.
    // Каждая ступень (парсинг vless://, сборка конфига, DNS хоста белого входа)
    // пишет сюда свой вердикт. Буфер хранит последние 160 записей.
    // ─────────────────────────────────────────────────────────────────────────
    @Volatile var lastTestDiag: String = ""
    /**
     * Thread-safe deque trimmed from the head, so the oldest entry drops first once the size
     * passes 160.
     */
    private val _testLog = ConcurrentLinkedDeque<String>()
    /**
     * Besides appending a timestamped line, it overwrites lastTestDiag with the bare message and
     * mirrors it to logcat with a TEST prefix.
     */
    private fun noteTest(msg: String) {
        val ts = SimpleDateFormat("", Locale.US).format(Date())
        _testLog.add("$ts  $msg")
        // Example: after the 161st add, one pollFirst removes the oldest line and brings the size
        // back to 160.
        while (_testLog.size > 160) _testLog.pollFirst()
        lastTestDiag = msg
        Log.i(TAG, "TEST $msg")
    }

    /**
     * Entries come out oldest first, joined by newlines. An empty log gives a placeholder sentence
     * instead of an empty string.
     */
    fun testLogDump(): String {
        val s = _testLog.joinToString("\n")
        return if (s.isEmpty()) "(проверок входов ещё не было)" else s
    }

    /**
     * Clears only the test log. lastTestDiag keeps its last message.
     */
    fun testLogClear() { _testLog.clear() }

    /** Контрольный вердикт УЖЕ поднятого туннеля — чтобы [testLogDump] не был пустым,
     *  когда VPN запущен, а первый ручной тест ещё не жали. */
    fun noteLive(msg: String) { noteTest(msg) }

    // DNS-кеш хостов белого входа: одно резолвление на хост, дальше из памяти.
    // По строке «DNS: хост → IP» в логе видно, какой хост вообще не резолвится.
    private val dnsCache = ConcurrentHashMap<String, String>()
    private val ipv4Re = Regex("")

    /**
     * Any colon counts as a literal address, which covers IPv6 forms; other hosts must match
     * ipv4Re. Literal hosts skip DNS, and describeUri does not show a resolution line for them.
     */
    private fun isLiteralIp(h: String): Boolean = ipv4Re.matches(h) || h.contains(':')

    /**
     * Returns the host unchanged on empty input, on a literal IP, when the lookup fails or when it
     * yields no address text. Only successes are cached, so a failing name is looked up and logged
     * again on every call. Callers detect substitution by comparing the result with the input.
     */
    fun resolveHost(host: String): String {
        if (host.isEmpty() || isLiteralIp(host)) return host
        dnsCache[host]?.let { return it }
        return try {
            // getAllByName blocks the calling thread until the system resolver answers or fails.
            val all = InetAddress.getAllByName(host)
            // IPv4 в приоритете, иначе первый попавшийся адрес
            val ip = (all.firstOrNull { it is Inet4Address } ?: all.firstOrNull())?.hostAddress
            if (ip.isNullOrEmpty()) return host
            // Cached before logging, so each host gets its success line only once; later calls
            // return from the cache check above.
            dnsCache[host] = ip
            noteTest("DNS: " + host + "" + ip)
            ip
        } catch (e: Exception) {
            // Failure returns the name itself. Config builders then dial by name, and their SNI
            // and Host fallbacks to the original name do not trigger.
            noteTest("DNS: " + host + " НЕ РЕЗОЛВИТСЯ (" + e.javaClass.simpleName + ") — вход недозвонится")
            host
        }
    }

    /**
     * After clearing, the next resolveHost per host does a fresh lookup and writes a new DNS line
     * to the test log.
     */
    fun dnsCacheClear() { dnsCache.clear() }

    /**
     * Written only by generateConfig outside testMode. It holds a pruned copy with every uuidRe
     * match masked.
     */
    @Volatile var lastConfigDump: String = ""
        private set
    private val uuidRe = Regex("")

    /**
     * Every match of uuidRe is replaced by the mask text, wherever it appears in the JSON.
     */
    private fun redactUuids(j: String): String = uuidRe.replace(j) { "***UUID***" }

    /**
     * Keeps at most 16 characters of the scheme plus the total length, so logs about an unparsed
     * link carry none of its user or host parts.
     */
    private fun safeUriSummary(uri: String): String {
        val scheme = uri.substringBefore("://", "").take(16).ifBlank { "" }
        return scheme + "" + uri.length + ""
    }

    /** Краткое описание ссылки для диагностики входа (без UUID). */
    fun describeUri(uri: String): String {
        // Returns early with the summary when parsing fails, so no part of an unparsed link
        // reaches the diagnostics.
        val c = parseVlessUri(uri) ?: return "★ ССЫЛКА НЕ РАЗОБРАЛАСЬ: " + safeUriSummary(uri)
        // flow is taken through carrierFlow, the way a white entry would use it, rather than from
        // the parsed config.
        val f = carrierFlow(uri)
        // Resolving here also seeds dnsCache and can add a DNS line to the test log that later
        // config builds reuse.
        val ip = resolveHost(c.host)
        val sb = StringBuilder()
        sb.append(c.type).append('/').append(c.security)
        sb.append("  flow=").append(f.ifEmpty { "" })
        // A resolved address is shown only for names. An unchanged result means the lookup failed
        // and is flagged instead.
        if (!isLiteralIp(c.host)) {
            sb.append("").append(c.host).append("")
                .append(if (ip == c.host) "★ НЕ РЕЗОЛВИТСЯ" else ip)
        }
        sb.append("").append(c.sni.ifEmpty { "—(возьмётся из адреса)" })
        // Only ws, grpc and xhttp add transport details; any other type adds nothing here.
        when (c.type) {
            "ws" -> sb.append("  path=").append(c.path.ifEmpty { "" })
                .append("  Host=").append(c.wsHost.ifEmpty { "—(возьмётся из адреса)" })
            "grpc" -> sb.append("").append(c.serviceName.ifEmpty { "" })
                .append("  mode=").append(c.mode.ifEmpty { "" })
            "xhttp" -> sb.append("  path=").append(c.path.ifEmpty { "" })
                .append("  mode=").append(c.mode.ifEmpty { "" })
                .append("  host=").append(c.wsHost.ifEmpty { "" })
        }
        // For reality, the public key is cut to its first 8 characters. Security values other than
        // reality and tls add nothing.
        when (c.security) {
            "reality" -> sb.append("")
                .append(if (c.pbk.isEmpty()) "" else c.pbk.take(8) + "")
                .append("").append(c.sid.ifEmpty { "" })
            "tls" -> sb.append("  alpn=").append(c.alpn.ifEmpty { "" })
                .append("").append(c.fp)
        }
        return sb.toString()
    }

    /** Последние сообщения [Error]/[Warning] из xray_error.log одной строкой. */
    fun xrayErrTail(ctx: Context, maxMsgs: Int = 6): String {
        return try {
            // Keeps Error and Warning lines, strips everything up to the last "] ", drops blanks
            // and lines starting with core: Xray, removes duplicates and keeps the last maxMsgs. A
            // missing or unreadable file gives an empty string through the catch. launchXray
            // deletes the file before each spawn, so the tail covers only the latest binary run.
            File(ctx.filesDir, "xray_error.log").readText().lines()
                .filter { it.contains("[Error]") || it.contains("[Warning]") }
                .map { it.substringAfterLast("] ").trim() }
                .filter { it.isNotBlank() && !it.startsWith("core: Xray") }
                .distinct()
                .takeLast(maxMsgs)
                .joinToString(" | ")
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Set only by a successful startChain, as host:port (type), with chainExitLabel as host:port.
     * Other successful VLESS starts and tvStop clear both.
     */
    @Volatile var chainEntryLabel: String = ""
        private set
    @Volatile var chainExitLabel: String = ""
        private set
    /** Статус для UI. */
    @Volatile var statusText = ""
        private set
    /**
     * Every startWatchdog sets it back to true. stop() clears it, and launchXray clears it when
     * launchAllowed was revoked during startup; the watchdog relaunches only while it is true.
     */
    @Volatile var autoReconnect = true
    // Поколение запуска: stop()/restartSilent() его инкрементят, watchdog помнит своё.
    // Даёт гарантию «после STOP ничего не поднимется сам» (см. startWatchdog).
    private val runGen = AtomicInteger(0)
    // ── АУДИТ (трасса): каждый опасный переход пишет событие и стек вызовов. ──
    private val _trace = ConcurrentLinkedDeque<String>()
    /**
     * Builds the stack by creating a Throwable and keeps up to 6 frames whose class names contain
     * zalrotec. The first kept frame is trace itself, followed by its callers, each shown as
     * class.method:line.
     */
    private fun trace(ev: String) {
        // кто позвал: фильтруем свои кадры (pkg com.zalrotec), берём 6 верхних
        val caller = Throwable().stackTrace
            .filter { it.className.contains("zalrotec") }
            .take(6).joinToString("") { " ← ${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        val ts = SimpleDateFormat("", Locale.US).format(Date())
        _trace.add("$ts  $ev\n     $caller")
        while (_trace.size > 30) _trace.pollFirst()
        Log.i(TAG, "TRACE $ev")
    }
    /**
     * Events come out oldest first, or a placeholder when nothing has been traced.
     */
    fun traceDump(): String = _trace.joinToString("\n").ifEmpty { "(трасса пуста)" }

    // Явное разрешение запуска (снимается в stop()).
    fun allowLaunch() { launchAllowed = true }

    /**
     * Uses isInterrupted, which leaves the flag set, so later checks in the same call chain still
     * see the cancellation. On true, it also blanks statusText.
     */
    private fun abortIfInterrupted(): Boolean {
        if (!Thread.currentThread().isInterrupted) return false
        statusText = ""
        return true
    }

    // Пауза; false — поток прервали (флаг прерывания восстанавливается).
    private fun pauseOrCancel(ms: Long): Boolean = try {
        Thread.sleep(ms)
        true
    } catch (_: InterruptedException) {
        // Re-asserting the flag lets later abortIfInterrupted and launchXray checks in the same
        // thread notice the cancellation.
        Thread.currentThread().interrupt()
        statusText = ""
        false
    }

    /**
     * Holds the exit link for chains and the link itself for single and white-direct starts.
     * startDirectProxy leaves it as it was.
     */
    @Volatile private var lastUri = ""
    @Volatile private var lastCustom: List<String> = emptyList()
    @Volatile private var lastMode = MODE_VPS_PROXY   // последний запуск — для авто-перезапуска
    @Volatile private var lastProxyHost = ""
    @Volatile private var lastProxyUser = ""
    @Volatile private var lastProxyPass = ""

    /** Есть ли бинарь Xray (nativeLibraryDir). */
    fun isInstalled(ctx: Context): Boolean {
        // A file that exists but cannot be executed counts as not installed.
        val bin = findBinary(ctx)
        return bin != null && bin.canExecute()
    }

    /**
     * Returns the primary file only if it exists and is executable. Otherwise it scans the native
     * library directory and returns the first executable name match in listing order, or null. A
     * null from listFiles is treated as an empty directory.
     */
    private fun findBinary(ctx: Context): File? {
        // Основной путь: nativeLibraryDir/SO_NAME.
        val libFile = File(ctx.applicationInfo.nativeLibraryDir, SO_NAME)
        if (libFile.exists() && libFile.canExecute()) return libFile

        // Запасной вариант: первый исполняемый файл с нужным префиксом в lib-директории.
        File(ctx.applicationInfo.nativeLibraryDir).listFiles().orEmpty().forEach { f ->
            if (f.name.startsWith("") && f.canExecute()) return f
        }
        return null
    }

    fun parseVlessUri(uri: String): VlessConfig? {
        if (!uri.startsWith("vless://")) return null
        return try {
            val raw = uri.removePrefix("vless://")
            // The fragment is cut first, so a '?' or '@' inside the link name cannot shift the
            // later splits.
            val hashIdx = raw.indexOf('#')
            val mainPart = if (hashIdx >= 0) raw.substring(0, hashIdx) else raw
            val qIdx = mainPart.indexOf('?')
            val userHost = if (qIdx >= 0) mainPart.substring(0, qIdx) else mainPart
            val query = if (qIdx >= 0) mainPart.substring(qIdx + 1) else ""
            // A missing '@' gives -1 here, and substring(0, -1) throws, which the catch turns into
            // null.
            val atIdx = userHost.indexOf('@')
            val uuid = userHost.substring(0, atIdx)
            val hostPort = userHost.substring(atIdx + 1)
            // lastIndexOf keeps colons inside a bracketed IPv6 host, but the brackets stay part of
            // host. Example: [::1]:443 gives host [::1] and port 443.
            val colonIdx = hostPort.lastIndexOf(':')
            val host = hostPort.substring(0, colonIdx)
            val port = hostPort.substring(colonIdx + 1).toInt()

            val p = mutableMapOf<String, String>()
            if (query.isNotEmpty()) {
                for (pair in query.split(*charArrayOf('&'))) {
                    // limit = 2 keeps '=' characters inside values, and pairs without '=' are
                    // dropped. A repeated key keeps its last value. Only values are URL-decoded,
                    // so a '+' in a value becomes a space.
                    val kv = pair.split(*charArrayOf('='), limit = 2)
                    if (kv.size == 2) p[kv[0]] = URLDecoder.decode(kv[1], "UTF-8")
                }
            }
            // Missing security and type fall back to none and tcp, the same defaults as
            // VlessConfig.
            val security = p["security"] ?: "none"
            val netType = p["type"] ?: "tcp"
            val flow = p["flow"] ?: if (security == "reality" && netType != "") "" else ""
            VlessConfig(
                uuid = uuid, host = host, port = port,
                type = netType,
                security = security,
                sni = p[""] ?: "",
                fp = p[""] ?: "chrome",
                pbk = p[""] ?: "",
                sid = p[""] ?: "",
                spx = p[""] ?: "",
                flow = flow,
                encryption = p["encryption"] ?: "none",
                path = p["path"] ?: "",
                mode = p["mode"] ?: "",
                serviceName = p["serviceName"] ?: p["authority"] ?: "",
                wsHost = p["host"] ?: "",
                alpn = p["alpn"] ?: ""
            )
        } catch (e: Exception) {
            // Only the exception message is logged, not the link.
            Log.e(TAG, "Parse error: ${e.message}"); null
        }
    }

    /**
     * Собирает JSON-конфиг Xray: SOCKS-инбаунды, VLESS-выход, правила маршрутизации и DNS.
     * testMode: без Telegram-инбаунда, listen всегда "", дамп конфига не обновляется.
     */
    fun generateConfig(
        cfg: VlessConfig,
        bypassRussia: Boolean = false,
        customDomains: List<String> = emptyList(),
        ruDomainsList: List<String> = DEFAULT_RU_DOMAINS,
        entry: VlessConfig? = null, // белый вход (carrier); null = одиночный VLESS
        socksPort: Int = LOCAL_PORT,
        testMode: Boolean = false
    ): String {
        // Returns the config text and, outside testMode, also refreshes lastConfigDump. It
        // resolves cfg.host and, in chain mode, the entry host, so it can block on DNS.
        val config = JSONObject()
        val inbounds = JSONArray()
        // Android/TV — только SOCKS5-инбаунды.
        inbounds.put(JSONObject().apply {
            put("tag", "socks-in")
            put("port", socksPort)
            // testMode ignores listenAll, so test configs never follow that switch.
            put("listen", if (testMode) "" else listenAddr)
            put("protocol", "socks")
            put("settings", JSONObject().apply { put("udp", true) })
            put("sniffing", JSONObject().apply {
                put("enabled", true)
                // With routeOnly, sniffed domains are used only to match routing rules; the
                // connection's destination address is not rewritten.
                put("destOverride", JSONArray().apply { put("http"); put("tls"); put("quic") })
                put("routeOnly", true)
            })
        })
        // The second inbound listens on TELEGRAM_PORT. The first routing rule sends all of its
        // traffic to proxy-telegram, whatever the destination.
        if (!testMode) inbounds.put(JSONObject().apply {
            put("tag", "telegram-socks-in")
            put("port", TELEGRAM_PORT)
            put("listen", "")
            put("protocol", "socks")
            put("settings", JSONObject().apply { put("udp", true) })
            put("sniffing", JSONObject().apply {
                put("enabled", true)
                put("destOverride", JSONArray().apply { put("http"); put("tls") })
                put("routeOnly", true)
            })
        })
        config.put("inbounds", inbounds)

        // Хост исходящего резолвим заранее: имя → IP.
        val dialHost = resolveHost(cfg.host)
        // SNI: явный из ссылки; если адрес подменён на IP — исходное имя хоста.
        val sniEff = when {
            // Example: a link host example.org that resolves to an IP and has no sni parameter
            // gets serverName example.org. A literal IP host without sni falls to the default
            // branch.
            cfg.sni.isNotEmpty() -> cfg.sni
            dialHost != cfg.host -> cfg.host
            else -> ""
        }
        val outbound = JSONObject().apply {
            put("tag", "proxy"); put("protocol", "vless")
            put("settings", JSONObject().apply {
                put("vnext", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", dialHost); put("port", cfg.port)
                        put("users", JSONArray().apply {
                            put(JSONObject().apply {
                                put("", cfg.uuid); put("encryption", "none")
                                // flow is written only when set. The flow chosen by parseVlessUri
                                // or carrierFlow decides whether vision is used.
                                if (cfg.flow.isNotEmpty()) put("flow", cfg.flow)
                            })
                        })
                    })
                })
            })
        }
        val streamSettings = JSONObject().apply {
            put("network", cfg.type)
            if (cfg.type == "") put("xhttpSettings", JSONObject().apply {
                if (cfg.path.isNotEmpty()) put("path", cfg.path)
                if (cfg.mode.isNotEmpty()) put("mode", cfg.mode)
            })
            if (cfg.type == "ws") put("wsSettings", JSONObject().apply {
                if (cfg.path.isNotEmpty()) put("path", cfg.path)
                // The ws Host header falls back to the original name only when resolveHost
                // substituted an address. An explicit host parameter always wins.
                val hostEff = cfg.wsHost.ifEmpty { if (dialHost != cfg.host) cfg.host else "" }
                if (hostEff.isNotEmpty()) put("headers", JSONObject().apply { put("Host", hostEff) })
            })
            if (cfg.type == "grpc") put("grpcSettings", JSONObject().apply {
                if (cfg.serviceName.isNotEmpty()) put("serviceName", cfg.serviceName)
                // multiMode is true only for mode multi, compared case-insensitively, and false
                // for any other or empty mode.
                put("multiMode", cfg.mode.equals("multi", true))
            })
            // Security values other than reality and tls produce security none. Unlike
            // buildCarrierOutbound, this tls block always writes serverName and never writes alpn.
            when (cfg.security) {
                "reality" -> {
                    put("security", "reality")
                    put("realitySettings", JSONObject().apply {
                        put("serverName", sniEff)
                        put("fingerprint", cfg.fp)
                        put("publicKey", cfg.pbk)
                        if (cfg.sid.isNotEmpty()) put("shortId", cfg.sid)
                        if (cfg.spx.isNotEmpty()) put("spiderX", cfg.spx)
                    })
                }
                "tls" -> {
                    put("security", "tls")
                    put("tlsSettings", JSONObject().apply {
                        put("serverName", sniEff)
                        put("fingerprint", cfg.fp)
                    })
                }
                else -> put("security", "none")
            }
            // All three config builders write the same keep-alive and no-delay socket options.
            put("sockopt", JSONObject().apply {
                put("tcpFastOpen", false)
                put("tcpNoDelay", true)
                put("tcpKeepAliveInterval", 5)
                put("tcpKeepAliveIdle", 15)
            })
            // With an entry, the exit's connections are dialed through the outbound tagged
            // white-entry, which buildCarrierOutbound adds below, forming the entry → exit chain.
            if (entry != null) getJSONObject("sockopt").put("dialerProxy", "white-entry")
        }
        outbound.put("streamSettings", streamSettings)
        // Added only when flow is empty or lacks vision (case-insensitive), together with the type
        // check. It uses concurrency 8, xudpConcurrency 16 and xudpProxyUDP443 set to skip.
        if (cfg.type != "" && (cfg.flow.isEmpty() || !cfg.flow.contains("vision", true))) {
            outbound.put("", JSONObject().apply {
                put("enabled", true); put("concurrency", 8)
                put("xudpConcurrency", 16); put("xudpProxyUDP443", "skip")
            })
        }

        // Отдельная копия proxy-выхода для Telegram-инбаунда.
        val telegramProxyOutbound = JSONObject(outbound.toString()).apply {
            put("tag", "proxy-telegram")
        }
        // outbounds
        val outbounds = JSONArray().apply {
            put(outbound)
            put(telegramProxyOutbound)
            if (entry != null) put(buildCarrierOutbound(entry))
            put(JSONObject().apply { put("tag", "direct"); put("protocol", "freedom") })
            put(JSONObject().apply { put("tag", "blocked"); put("protocol", "blackhole") })
        }
        config.put("outbounds", outbounds)

        // Rules are checked in order and the first match wins. So the Telegram inbound rule
        // precedes everything, and the bypass domain rule, appended last, only catches traffic
        // that no earlier rule took.
        val rules = JSONArray()
        // 0. Telegram SOCKS inbound has its own outbound.
        rules.put(JSONObject().apply {
            put("type", "field")
            put("inboundTag", JSONArray().apply { put("telegram-socks-in") })
            put("outboundTag", "proxy-telegram")
        })
        // 1. → direct
        rules.put(JSONObject().apply {
            put("type", "field")
            put("", JSONArray().apply {
                put("")
                put("")
                put("")
                put("")
                put("")
                put("")
                put("::1/128")
                put("")
                put("")
            })
            put("outboundTag", "direct")
        })
        // 2. Port 53 → direct (only with bypassRussia)
        if (bypassRussia) rules.put(JSONObject().apply {
            put("type", "field")
            put("", JSONArray().apply {
                put(""); put("")
            })
            put("port", "53")
            put("outboundTag", "direct")
        })
        // 3. → blocked
        rules.put(JSONObject().apply {
            put("type", "field")
            put("", JSONArray().apply {
                put(""); put(""); put(""); put("")
                put("")
            })
            put("network", "tcp,udp")
            put("outboundTag", "blocked")
        })
        // 4. QUIC (UDP/443) → blocked.
        rules.put(JSONObject().apply {
            put("type", "field")
            put("network", "udp")
            put("port", "443")
            put("outboundTag", "blocked")
        })
        // 5. Telegram domains over TCP → proxy.
        rules.put(JSONObject().apply {
            put("type", "field")
            put("domain", JSONArray().apply {
                put("telegram.org")
                put("")
                put("telegram.me")
                put("telegra.ph")
                put("web.telegram.org")
                put("core.telegram.org")
                put("api.telegram.org")
            })
            put("network", "tcp")
            put("outboundTag", "proxy")
        })

        // 6. TCP → proxy
        rules.put(JSONObject().apply {
            put("type", "field")
            put("", JSONArray().apply {
                for (i in 0..14) put("")
            })
            put("network", "tcp")
            put("outboundTag", "proxy")
        })

        // 7. Russia domains -> direct (only if user turned the setting on)
        if (bypassRussia) {
            val domains = JSONArray()
            for (domain in ruDomainsList) {
                domains.put("domain:$domain")
            }
            // Custom user domains
            customDomains.filter { it.isNotBlank() }.forEach { domain ->
                domains.put("domain:${domain.trim()}")
            }
            rules.put(JSONObject().apply {
                put("type", "field"); put("domain", domains); put("outboundTag", "direct")
            })
        }

        config.put("routing", JSONObject().apply {
            put("domainStrategy", "")
            put("rules", rules)
        })

        // Real launches pass through withRuntimeLogPaths, which replaces this object with one that
        // also names the error log file.
        config.put("log", JSONObject().apply {
            put("loglevel", "warning")
            put("access", "none")
        })

        // DNS
        addOptimizedDns(config, bypassRussia, ruDomainsList, customDomains)

        // The same indented text is returned to the caller and kept as the fallback input for the
        // dump.
        val out = config.toString(2)
        // Диагностика (UUID замаскирован, длинные списки свёрнуты)
        if (!testMode) lastConfigDump = buildConfigDump(config, out)
        return out
    }

    /**
     * Prunes a deep copy re-parsed from config, so the returned config text is untouched. On any
     * failure it falls back to the first 6000 characters of the raw text, still with UUIDs masked.
     */
    private fun buildConfigDump(config: JSONObject, raw: String): String {
        return try {
            val pruned = pruneLong(JSONObject(config.toString())) as JSONObject
            val s = pruned.toString(2)
            // UUID маскируем всегда
            redactUuids(s)
        } catch (_: Exception) {
            redactUuids(raw.take(6000))
        }
    }

    /**
     * Recursively copies JSON, collapsing any array of more than 8 strings to its first 3 plus a
     * count marker. Example: a 70-entry domain list becomes 3 entries and a marker reading 67
     * collapsed. Arrays of 8 or fewer items, or with any non-string item, are copied element by
     * element.
     */
    private fun pruneLong(v: Any?): Any? {
        return when (v) {
            is JSONObject -> JSONObject().also { out ->
                val it = v.keys(); while (it.hasNext()) {
                val k = it.next(); out.put(k, pruneLong(v.get(k)))
            }
            }
            is JSONArray -> {
                val allStr = (0 until v.length()).all { v.get(it) is String }
                if (v.length() > 8 && allStr)
                    JSONArray().apply {
                        for (i in 0 until 3) put(v.getString(i))
                        put("" + (v.length() - 3) + " свёрнуто для дампа")
                    }
                else JSONArray().apply { for (i in 0 until v.length()) put(pruneLong(v.get(i))) }
            }
            else -> v
        }
    }

    // Лог ошибок Xray пишется в filesDir/xray_error.log (его читает xrayErrTail).
    private fun withRuntimeLogPaths(ctx: Context, jsonText: String): String {
        // Replaces the whole log object rather than adding a key, so log level and access settings
        // are restated here. On a parse failure it returns the input unchanged, and the launch
        // proceeds without the error file.
        return try {
            val root = JSONObject(jsonText)
            root.put("log", JSONObject().apply {
                put("loglevel", "warning")
                put("access", "none")
                put("error", File(ctx.filesDir, "xray_error.log").absolutePath)
            })
            root.toString(2)
        } catch (e: Exception) {
            Log.w(TAG, "withRuntimeLogPaths failed: ${e.message}")
            jsonText
        }
    }

    // DNS: при bypassRussia RU-домены (и пользовательские) резолвятся отдельными
    // серверами без отката (skipFallback); остальное — 1.1.1.1 / 8.8.8.8.
    private fun addOptimizedDns(
        config: JSONObject,
        bypassRussia: Boolean = false,
        ruDomainsList: List<String> = DEFAULT_RU_DOMAINS,
        customDomains: List<String> = emptyList()
    ) {
        val dns = JSONObject()
        val servers = JSONArray()

        // Both bypass servers share one matcher array and set skipFallback, so RU and custom names
        // are asked only of them.
        if (bypassRussia) {
            val ruMatchers = JSONArray().apply {
                for (d in ruDomainsList) put("domain:$d")
                customDomains.filter { it.isNotBlank() }.forEach { put("domain:${it.trim()}") }
            }
            servers.put(JSONObject().apply {
                put("address", "")
                put("domains", ruMatchers)
                put("skipFallback", true)
            })
            servers.put(JSONObject().apply {
                put("address", "")
                put("domains", ruMatchers)
                put("skipFallback", true)
            })
        }

        // These plain entries come after the domain-specific servers and answer every other query.
        // Without bypassRussia they are the only servers.
        servers.put("1.1.1.1")
        servers.put("8.8.8.8")

        dns.put("servers", servers)
        dns.put("queryStrategy", "")
        config.put("dns", dns)
    }

    /** Direct proxy mode — SOCKS inbound → SOCKS outbound (no VPS relay). */
    fun generateDirectProxyConfig(
        proxyHost: String,
        proxyPort: Int,
        proxyUser: String = "",
        proxyPass: String = "",
        bypassRussia: Boolean = false,
        ruDomainsList: List<String> = DEFAULT_RU_DOMAINS,
        socksPort: Int = LOCAL_PORT
    ): String {
        // Unlike generateConfig, there is no test mode, both inbounds are always present, custom
        // domains are not accepted, no DNS resolution is done and lastConfigDump is not updated.
        val config = JSONObject()
        val inbounds = JSONArray()
        inbounds.put(JSONObject().apply {
            put("tag", "socks-in")
            put("port", socksPort); put("listen", listenAddr); put("protocol", "socks")
            put("settings", JSONObject().apply { put("udp", true) })
            put("sniffing", JSONObject().apply {
                put("enabled", true)
                put("destOverride", JSONArray().apply { put("http"); put("tls"); put("quic") })
                put("routeOnly", true)
            })
        })
        inbounds.put(JSONObject().apply {
            put("tag", "telegram-socks-in")
            put("port", TELEGRAM_PORT); put("listen", ""); put("protocol", "socks")
            put("settings", JSONObject().apply { put("udp", true) })
            put("sniffing", JSONObject().apply {
                put("enabled", true)
                put("destOverride", JSONArray().apply { put("http"); put("tls") })
                put("routeOnly", true)
            })
        })
        config.put("inbounds", inbounds)

        val outbounds = JSONArray()
        // Credentials are sent only when a user name is set. A password without a user name is
        // dropped.
        val serverObj = JSONObject().apply {
            put("address", proxyHost); put("port", proxyPort)
            if (proxyUser.isNotEmpty()) put("users", JSONArray().apply {
                put(JSONObject().apply { put("user", proxyUser); put("pass", proxyPass) })
            })
        }
        val proxyOut = JSONObject().apply {
            put("tag", "proxy"); put("protocol", "socks")
            put("settings", JSONObject().apply {
                put("servers", JSONArray().apply { put(serverObj) })
            })
            put("streamSettings", JSONObject().apply {
                put("sockopt", JSONObject().apply {
                    put("tcpFastOpen", false); put("tcpNoDelay", true)
                    put("tcpKeepAliveInterval", 5); put("tcpKeepAliveIdle", 15)
                })
            })
            // The mux block is always added here, with the same values generateConfig uses.
            put("", JSONObject().apply {
                put("enabled", true); put("concurrency", 8)
                put("xudpConcurrency", 16); put("xudpProxyUDP443", "skip")
            })
        }
        outbounds.put(proxyOut)
        // A deep copy under the proxy-telegram tag, so the Telegram rule has its own outbound with
        // the same SOCKS server.
        outbounds.put(JSONObject(proxyOut.toString()).apply { put("tag", "proxy-telegram") })
        outbounds.put(JSONObject().apply { put("tag", "direct"); put("protocol", "freedom") })
        outbounds.put(JSONObject().apply { put("tag", "blocked"); put("protocol", "blackhole") })
        config.put("outbounds", outbounds)

        val rules = JSONArray()
        // Telegram SOCKS inbound has its own outbound.
        rules.put(JSONObject().apply {
            put("type", "field")
            put("inboundTag", JSONArray().apply { put("telegram-socks-in") })
            put("outboundTag", "proxy-telegram")
        })
        rules.put(JSONObject().apply {
            put("type", "field")
            put("", JSONArray().apply {
                put("")
                put("")
                put("")
                put("")
                put("")
                put("")
                put("::1/128")
                put("")
                put("")
            })
            put("outboundTag", "direct")
        })
        rules.put(JSONObject().apply {
            put("type", "field")
            put("", JSONArray().apply { put(""); put(""); put(""); put(""); put("") })
            put("network", "tcp,udp"); put("outboundTag", "blocked")
        })
        // With ALLOW_QUIC false, UDP/443 is blocked before the Telegram and proxy rules can match.
        if (!ALLOW_QUIC) rules.put(JSONObject().apply {
            put("type", "field")
            put("network", "udp"); put("port", "443")
            put("outboundTag", "blocked")
        })
        // Telegram domains over TCP → proxy.
        rules.put(JSONObject().apply {
            put("type", "field")
            put("domain", JSONArray().apply {
                put("telegram.org")
                put("")
                put("telegram.me")
                put("telegra.ph")
                put("web.telegram.org")
                put("core.telegram.org")
                put("api.telegram.org")
            })
            put("network", "tcp")
            put("outboundTag", "proxy")
        })
        rules.put(JSONObject().apply {
            put("type", "field")
            put("", JSONArray().apply {
                for (i in 0..14) put("")
            })
            put("network", "tcp")
            put("outboundTag", "proxy")
        })
        // Only the RU list goes into the direct rule here, since this builder has no custom
        // domains.
        if (bypassRussia) {
            val domains = JSONArray()
            for (domain in ruDomainsList) {
                domains.put("domain:$domain")
            }
            rules.put(JSONObject().apply {
                put("type", "field"); put("domain", domains); put("outboundTag", "direct")
            })
        }
        config.put("routing", JSONObject().apply {
            put("domainStrategy", "")
            put("rules", rules)
        })
        config.put("log", JSONObject().apply {
            put("loglevel", "warning"); put("access", "none")
        })
        // customDomains takes its empty default, so the DNS matchers also carry only the RU list.
        addOptimizedDns(config, bypassRussia, ruDomainsList)
        return config.toString(2)
    }

    /**
     * Starts a single link on the in-process TV core. It parses the link, builds a full config
     * with the runtime log path and passes the text to tvStart. No config file is written, and
     * neither launchXray nor the watchdog is involved.
     */
    fun start(
        ctx: Context,
        vlessUri: String,
        bypassRussia: Boolean = false,
        customDomains: List<String> = emptyList(),
        ruDomainsList: List<String> = DEFAULT_RU_DOMAINS
    ): Boolean {
        if (abortIfInterrupted()) return false
        // Re-grants the permission that stop() revokes, before any stopping or parsing.
        launchAllowed = true
        CrashLog.mark(ctx, "3b/9 вошли в VlessEngine.start")
        // Если предыдущее ядро ещё работает — останавливаем и даём ему отпустить порт.
        if (isRunning) {
            stopProcess()
            if (!pauseOrCancel(200)) return false
        }
        CrashLog.mark(ctx, "3c/9 перед killOldXray (скан /proc)")
        // Called after the pause so a previous core has had time to release the port.
        killOldXray()
        if (abortIfInterrupted()) return false
        CrashLog.mark(ctx, "3d/9 killOldXray OK, перед parseVlessUri")

        val cfg = parseVlessUri(vlessUri)
        if (cfg == null) {
            statusText = "Невалидная vless:// ссылка"
            // Only the scheme-and-length summary is logged, so the invalid link itself stays out
            // of logcat.
            Log.e(TAG, "Parse failed: ${safeUriSummary(vlessUri)}"); return false
        }
        Log.i(TAG, "Connect: ${cfg.host}:${cfg.port}" + "" + cfg.sni + " flow=${cfg.flow}")
        CrashLog.mark(ctx, "3e/9 parseVlessUri OK (${cfg.host}:${cfg.port})")

        CrashLog.mark(ctx, "3f/9 перед generateConfig")
        // Goes through the same generateConfig as the binary paths, so lastConfigDump and the DNS
        // test lines are refreshed here too.
        val tvJson = withRuntimeLogPaths(ctx, generateConfig(cfg, bypassRussia, customDomains, ruDomainsList))
        CrashLog.mark(ctx, "3g/9 конфиг готов (${tvJson.length} б), перед tvStart")
        val ok = tvStart(ctx, tvJson, "${cfg.host}:${cfg.port}")
        // State is recorded only on success, so a failed start leaves the previous restart target
        // in place. ruDomainsList is not recorded, so restarts rebuild with DEFAULT_RU_DOMAINS.
        if (ok) {
            lastCtx = ctx.applicationContext; lastUri = vlessUri
            lastBypass = bypassRussia; lastCustom = customDomains
            lastMode = MODE_VPS_PROXY; isChainMode = false; lastEntryUri = null
            chainEntryLabel = ""; chainExitLabel = ""
        }
        return ok
    }

    /**
     * flow белого входа: vision-flow сохраняется только для type tcp/raw.
     */
    private fun carrierFlow(uri: String): String {
        val s = ""
        // Reads type and flow straight from the raw query, with type defaulting to tcp, and a
        // later duplicate key overrides an earlier one. Example: type=ws with a vision flow
        // returns the replacement value s, while type=tcp or raw with the same flow keeps it.
        val q = uri.substringAfter('?', "").substringBefore('#')
        var type = "tcp"; var raw = ""
        for (p in q.split(*charArrayOf('&'))) when {
            p.startsWith("type=") -> type = decodeParam(p)
            p.startsWith("flow=") -> raw = decodeParam(p)
        }
        return if (raw.contains("vision", true) && type != "tcp" && type != "raw") s else raw
    }

    /** Параметр вида key=value → значение с URL-декодом. */
    private fun decodeParam(p: String): String {
        // Splits at the first '=', so '=' characters inside the value are kept. A decode failure
        // returns the raw value instead of throwing.
        val v = p.substringAfter('=', "")
        return try {
            URLDecoder.decode(v, "UTF-8")
        } catch (_: Exception) {
            v
        }
    }

    /**
     * Builds the outbound tagged white-entry that generateConfig's dialerProxy points at. It
     * resolves the host and falls back to the original name for SNI and Host when an address was
     * substituted. Unlike the exit outbound, it sets the xhttp host, omits an empty tls
     * serverName, writes alpn and never adds a mux block or its own dialerProxy.
     */
    private fun buildCarrierOutbound(cfg: VlessConfig): JSONObject {
        val dialHost = resolveHost(cfg.host)
        val subst = dialHost != cfg.host
        val sniEff = when {
            cfg.sni.isNotEmpty() -> cfg.sni; subst -> cfg.host; else -> ""
        }
        val hostEff = when {
            cfg.wsHost.isNotEmpty() -> cfg.wsHost; subst -> cfg.host; else -> ""
        }
        return JSONObject().apply {
            put("tag", "white-entry")
            put("protocol", "vless")
            put("settings", JSONObject().apply {
                put("vnext", JSONArray().apply {
                    put(JSONObject().apply {
                        put("address", dialHost)
                        put("port", cfg.port)
                        put("users", JSONArray().apply {
                            put(JSONObject().apply {
                                put("", cfg.uuid)
                                put("encryption", "none")
                                if (cfg.flow.isNotEmpty()) put("flow", cfg.flow)
                            })
                        })
                    })
                })
            })
            put("streamSettings", JSONObject().apply {
                put("network", cfg.type)
                // Types other than ws, grpc and xhttp get only the network name, with no transport
                // settings.
                when (cfg.type) {
                    "ws" -> put("wsSettings", JSONObject().apply {
                        if (cfg.path.isNotEmpty()) put("path", cfg.path)
                        if (hostEff.isNotEmpty()) put("headers", JSONObject().apply { put("Host", hostEff) })
                    })

                    "grpc" -> put("grpcSettings", JSONObject().apply {
                        if (cfg.serviceName.isNotEmpty()) put("serviceName", cfg.serviceName)
                        put("multiMode", cfg.mode.equals("multi", true))
                    })

                    "xhttp" -> put("xhttpSettings", JSONObject().apply {
                        if (cfg.path.isNotEmpty()) put("path", cfg.path)
                        if (cfg.mode.isNotEmpty()) put("mode", cfg.mode)
                        if (hostEff.isNotEmpty()) put("host", hostEff)
                    })
                }
                when (cfg.security) {
                    "reality" -> {
                        put("security", "reality")
                        put("realitySettings", JSONObject().apply {
                            put("serverName", sniEff)
                            put("fingerprint", cfg.fp)
                            put("publicKey", cfg.pbk)
                            if (cfg.sid.isNotEmpty()) put("shortId", cfg.sid)
                            if (cfg.spx.isNotEmpty()) put("spiderX", cfg.spx)
                        })
                    }

                    "tls" -> {
                        put("security", "tls")
                        put("tlsSettings", JSONObject().apply {
                            if (sniEff.isNotEmpty()) put("serverName", sniEff)
                            put("fingerprint", cfg.fp)
                            // Example: alpn "h2, http/1.1," becomes ["h2","http/1.1"]: each part
                            // is trimmed and blank parts are skipped.
                            if (cfg.alpn.isNotEmpty()) put("alpn", JSONArray().apply {
                                cfg.alpn.split(',').forEach { a -> if (a.isNotBlank()) put(a.trim()) }
                            })
                        })
                    }

                    else -> put("security", "none")
                }
                put("sockopt", JSONObject().apply {
                    put("tcpFastOpen", false)
                    put("tcpNoDelay", true)
                    put("tcpKeepAliveInterval", 5)
                    put("tcpKeepAliveIdle", 15)
                })
            })
        }
    }

    /** Проверка цепочки без VPN: на ТВ второе ядро не поднимается, всегда -1. */
    fun testChain(ctx: Context, entryUri: String, exitUri: String, socksPort: Int, timeoutMs: Int = 5_000): Long {
        // Only records a note in the test log; callers get -1 for every input, and no core is
        // started.
        noteTest("ТВ: второе ядро не поднять")
        return -1
    }

    private fun testChainReadOutput(p: Process, outLines: ConcurrentLinkedDeque<String>) {
        // Drains the process output, keeping at most the first 12 lines cut to 160 characters. Any
        // stream error ends reading silently.
        try {
            p.inputStream.bufferedReader().forEachLine { ln ->
                if (outLines.size < 12) outLines.add(ln.take(160))
            }
        } catch (_: Exception) {}
    }

    fun startWhiteDirect(ctx: Context, entryUri: String, bypassRussia: Boolean = false,
                         customDomains: List<String> = emptyList(), ruDomainsList: List<String> = DEFAULT_RU_DOMAINS): Boolean {
        // Runs the white entry link alone as the VLESS outbound on the Xray binary, with flow
        // adjusted by carrierFlow. On success it records the entry link as lastUri with no entry
        // link, so restarts take the start() branch on the TV core.
        if (abortIfInterrupted()) return false
        launchAllowed = true
        // Предыдущий Xray может ещё держать 10809 — останавливаем и ждём.
        if (isRunning) { stopProcess(); if (!pauseOrCancel(200)) return false }
        killOldXray()
        if (abortIfInterrupted()) return false
        val entry = parseVlessUri(entryUri)
        if (entry == null) { statusText = "Невалидный белый вход"; return false }
        // copy() keeps every parsed field and replaces only flow with the carrierFlow result.
        val cfg = entry.copy(flow = carrierFlow(entryUri))
        val bin = findBinary(ctx)
        if (bin == null) { statusText = "Xray не найден"; return false }
        val cfgFile = File(ctx.filesDir, "xray_config.json")
        // Overwrites the single config file shared by every binary launch in this object.
        cfgFile.writeText(withRuntimeLogPaths(ctx, generateConfig(cfg, bypassRussia, customDomains, ruDomainsList)))
        val ok = launchXray(ctx, bin, cfgFile, "WHITE ${cfg.host}:${cfg.port}")
        if (ok) {
            lastCtx = ctx.applicationContext; lastUri = entryUri; lastEntryUri = null
            lastBypass = bypassRussia; lastCustom = customDomains
            lastMode = MODE_VPS_PROXY; isChainMode = false; chainEntryLabel = ""; chainExitLabel = ""
        }
        return ok
    }

    /** White-chain: белый вход (carrier) → exit VLESS через dialerProxy. */
    fun startChain(ctx: Context, entryUri: String, exitUri: String, bypassRussia: Boolean = false,
                   customDomains: List<String> = emptyList(), ruDomainsList: List<String> = DEFAULT_RU_DOMAINS): Boolean {
        if (abortIfInterrupted()) return false
        launchAllowed = true
        // Any running core is stopped and given 200 ms to release the port. An interrupt during
        // that pause aborts the start.
        if (isRunning) { stopProcess(); if (!pauseOrCancel(200)) return false }
        killOldXray()
        if (abortIfInterrupted()) return false
        val entry = parseVlessUri(entryUri)
        if (entry == null) { statusText = "Невалидный вход (carrier)"; return false }
        // Only the entry gets the carrierFlow adjustment; the exit keeps the flow parseVlessUri
        // chose.
        val entryCfg = entry.copy(flow = carrierFlow(entryUri))
        val exit = parseVlessUri(exitUri)
        if (exit == null) { statusText = "Невалидный exit"; return false }
        Log.i(TAG, "Chain: entry ${entryCfg.host}:${entryCfg.port}(${entryCfg.type}) -> exit ${exit.host}:${exit.port}")

        val bin = findBinary(ctx)
        if (bin == null) { statusText = "Xray не найден"; return false }
        val cfgFile = File(ctx.filesDir, "xray_config.json")
        // Passing entryCfg as the fifth argument makes generateConfig add the white-entry outbound
        // and the exit's dialerProxy.
        cfgFile.writeText(withRuntimeLogPaths(ctx, generateConfig(exit, bypassRussia, customDomains, ruDomainsList, entryCfg)))
        val ok = launchXray(ctx, bin, cfgFile, "CHAIN ${entryCfg.host}->${exit.host}")
        if (ok) {
            // lastUri holds the exit link and lastEntryUri the entry link, which is the pairing
            // restartSilent and the watchdog test to choose startChain.
            lastCtx = ctx.applicationContext; lastUri = exitUri; lastEntryUri = entryUri
            lastBypass = bypassRussia; lastCustom = customDomains
            lastMode = MODE_VPS_PROXY; isChainMode = true
            chainEntryLabel = "${entryCfg.host}:${entryCfg.port} (${entryCfg.type})"
            chainExitLabel = "${exit.host}:${exit.port}"
        }
        return ok
    }

    /** Outcome of a route start owned by the engine state: the epoch of the started route. */
    data class RouteStartOutcome(val ok: Boolean, val epoch: Int)

    /**
     * Direct SOCKS-proxy route on the TV core, owned by VpnState: refused when the route moved
     * past [expectedBaseEpoch] before the start.
     */
    fun startDirectProxyOwned(
        ctx: Context, proxyHost: String, proxyPort: Int, proxyUser: String, proxyPass: String,
        bypassRussia: Boolean, ruDomainsList: List<String>, expectedBaseEpoch: Int?
    ): RouteStartOutcome {
        /**
         * Refuses without building a config when the caller's expected epoch is stale; a null
         * expectation skips the check. The returned epoch is whatever VpnState.routeEpoch holds
         * after startConfig returns.
         */
        if (expectedBaseEpoch != null && expectedBaseEpoch != VpnState.routeEpoch.get()) {
            return RouteStartOutcome(false, VpnState.routeEpoch.get())
        }
        /**
         * Uses VpnState.socksPort() instead of LOCAL_PORT and records no restart state here.
         * launchAllowed is left untouched.
         */
        val json = generateDirectProxyConfig(
            proxyHost, proxyPort, proxyUser, proxyPass, bypassRussia, ruDomainsList, VpnState.socksPort()
        )
        val ok = VpnState.startConfig(ctx, json, "socks://$proxyHost:$proxyPort", bypassRussia, ruDomainsList)
        return RouteStartOutcome(ok, VpnState.routeEpoch.get())
    }

    /** Режим прямого SOCKS-прокси. */
    fun startDirectProxy(ctx: Context, proxyHost: String, proxyPort: Int,
                         proxyUser: String = "", proxyPass: String = "",
                         bypassRussia: Boolean = false,
                         ruDomainsList: List<String> = DEFAULT_RU_DOMAINS): Boolean {
        // Spawns the binary with generateDirectProxyConfig on the default LOCAL_PORT. On success
        // it records the proxy settings, and lastMode MODE_DIRECT_PROXY makes restarts take the
        // proxy branch first. lastUri is not cleared.
        if (abortIfInterrupted()) return false
        launchAllowed = true
        if (isRunning) { stopProcess(); if (!pauseOrCancel(200)) return false }
        killOldXray()
        if (abortIfInterrupted()) return false

        val bin = findBinary(ctx)
        if (bin == null) { statusText = "Xray не найден"; return false }
        val cfgFile = File(ctx.filesDir, "xray_config.json")
        cfgFile.writeText(withRuntimeLogPaths(ctx, generateDirectProxyConfig(proxyHost, proxyPort, proxyUser, proxyPass, bypassRussia, ruDomainsList)))
        val ok = launchXray(ctx, bin, cfgFile, "PROXY $proxyHost:$proxyPort")
        if (ok) {
            lastCtx = ctx.applicationContext; lastMode = MODE_DIRECT_PROXY; isChainMode = false
            lastEntryUri = null; lastProxyHost = proxyHost; lastProxyPort = proxyPort
            lastProxyUser = proxyUser; lastProxyPass = proxyPass; lastBypass = bypassRussia
        }
        return ok
    }

    /** Общий запуск Xray-процесса. Ждёт SOCKS-порт — успех = он реально жив. */
    @Synchronized
    private fun launchXray(ctx: Context, xrayBin: File, configFile: File, label: String): Boolean {
        // @Synchronized on the object runs launches one at a time. stop() is not synchronized and
        // reaches a launch in progress only through launchAllowed and the process identity checks.
        trace("launchXray[$label]")
        if (!launchAllowed || Thread.currentThread().isInterrupted) {
            trace("launchXray ЗАБЛОКИРОВАН — не было явного Подключить после STOP")
            statusText = ""
            return false
        }
        Log.i(TAG, "launchXray: binary=${xrayBin.absolutePath} exists=${xrayBin.exists()} size=${xrayBin.length()}")
        Log.i(TAG, "launchXray: config=${configFile.absolutePath} size=${configFile.length()} label=$label")
        var spawned: Process? = null
        // Старые логи удаляем перед прогоном.
        try { File(ctx.filesDir, "xray_error.log").delete() } catch (_: Exception) {}
        try { File(ctx.filesDir, "xray_access.log").delete() } catch (_: Exception) {}
        // A connect that succeeds within 150 ms means something already listens on LOCAL_PORT, so
        // portFree is false. Any failure, refused or timed out, counts as free.
        val portFree = try {
            Socket().use { it.connect(InetSocketAddress("", LOCAL_PORT), 150) }
            false
        } catch (_: Exception) {
            true
        }
        try {
            Log.i(TAG, "launchXray: SOCKS :$LOCAL_PORT free=$portFree (if false — stale process)")
            if (!portFree) {
                // Порт занят старым xray — убиваем и ждём, пока он отпустит SOCKS.
                Log.w(TAG, "launchXray: stale SOCKS listener detected, killing old xray and waiting")
                // killOldXray only logs in this object, so the 700 ms pause is what gives a stale
                // listener time to let go.
                killOldXray()
                if (!pauseOrCancel(700)) return false
            }
            // Checked again because stop() may have arrived during the pause.
            if (!launchAllowed || Thread.currentThread().isInterrupted) {
                statusText = ""
                return false
            }
            val pb = ProcessBuilder(xrayBin.absolutePath, "run", "", configFile.absolutePath)
            pb.directory(ctx.filesDir)
            pb.environment()["XRAY_LOCATION_ASSET"] = ctx.filesDir.absolutePath
            // Merging stderr into stdout lets the one reader thread drain both streams.
            pb.redirectErrorStream(true)
            val p = pb.start()
            spawned = p
            // Published before readiness, so restartSilent or a newer launch replacing it makes
            // the wait loop below stop on the identity check.
            process = p
            Log.i(TAG, "launchXray: process spawned, waiting for SOCKS :$LOCAL_PORT...")

            // Дренируем stdout+stderr фоном — без этого пайп забьётся и Xray повиснет.
            // Последние строки сохраняем — чтобы при падении сказать НЕ "упал", а ПОЧЕМУ.
            val outLines = ConcurrentLinkedDeque<String>()
            val reader = Thread {
                try {
                    p.inputStream.bufferedReader().forEachLine { ln ->
                        if (outLines.size < 12) outLines.add(ln.take(160))
                    }
                } catch (_: Exception) {}
            }.apply { isDaemon = true; name = "xray-stdout"; start() }

            val addr = InetSocketAddress("", LOCAL_PORT)
            val deadline = System.currentTimeMillis() + 3_000
            var up = false
            var probes = 0
            // Polls for up to 3 s. Each probe connects with a 200 ms timeout and then sleeps 50
            // ms, so an instantly refused port gives about 60 probes and timing-out probes about
            // 12. The loop ends early on a revoked launchAllowed, an interrupt, a dead process or
            // a replaced process field.
            while (!up && launchAllowed && !Thread.currentThread().isInterrupted && p.isAlive && process === p && System.currentTimeMillis() < deadline) {
                probes++
                up = try {
                    Socket().use { it.connect(addr, 200) }; true
                } catch (_: Exception) {
                    false
                }
                if (!up && !pauseOrCancel(50)) break
            }
            // Kills p in every case, but resets shared state only while p is still the published
            // process, so a newer launch's state is left alone.
            if (!launchAllowed || Thread.currentThread().isInterrupted || process !== p) {
                val owned = process === p
                try { p.destroyForcibly() } catch (_: Exception) {}
                if (owned) {
                    process = null
                    isRunning = false
                    statusText = ""
                }
                return false
            }
            if (p.isAlive && up) {
                Log.i(TAG, "launchXray: OK — SOCKS ready after $probes probes")
                isRunning = true
                statusText = label
                // The watchdog is started before the final check, so a STOP caught there has
                // already bumped or will bump runGen and stop it.
                startWatchdog()
                // Если за время старта пришёл STOP — возвращаем false,
                // чтобы вызывающий понял, что VPN не держим.
                if (!launchAllowed || process !== p || !p.isAlive) {
                    val owned = process === p
                    try { p.destroyForcibly() } catch (_: Exception) {}
                    if (owned) {
                        process = null
                        isRunning = false
                        statusText = ""
                    }
                    // A STOP during startup also turns off auto-reconnect, so the fresh watchdog
                    // does not relaunch.
                    if (!launchAllowed) autoReconnect = false
                    return false
                }
                return true
            } else {
                val alive = p.isAlive
                // The exit code is read only for a dead process. Otherwise -1 marks that it was
                // still running.
                val code = if (!alive) {
                    try { p.exitValue() } catch (_: Exception) { -1 }
                } else -1
                val xrayOut = outLines.joinToString("\n").take(500)
                Log.e(TAG, "launchXray: FAIL alive=$alive exitCode=$code probes=$probes xrayOutput=$xrayOut")
                // The status includes up to 500 characters of captured output, so the UI shows the
                // core's own reason along with the failure kind.
                statusText = if (alive)
                    "Xray запущен, но SOCKS 10809 не отвечает\n$xrayOut".trim()
                else
                    "Xray упал (код $code)\n$xrayOut".trim()
                if (alive) {
                    try { p.destroyForcibly() } catch (_: Exception) {}
                }
                // Процесс всё ещё наш — сбрасываем состояние.
                if (process === p) { process = null; isRunning = false }
                return false
            }
        } catch (e: Exception) {
            // Cleans up whatever was spawned before the exception and resets state only if it is
            // still the published process. A cancelled launch reports a blank status instead of
            // the error.
            try { spawned?.destroyForcibly() } catch (_: Exception) {}
            if (process === spawned) { process = null; isRunning = false }
            if (!launchAllowed || Thread.currentThread().isInterrupted) {
                statusText = ""
                return false
            }
            Log.e(TAG, "launchXray: exception ${e.javaClass.simpleName}: ${e.message}", e)
            statusText = "Ошибка: ${e.message}"
            return false
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ТВ-БРИДЖ: ядро TvXrayEngine вызывается через рефлексию.
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Класс ТВ-ядра или null, если его нет в сборке.
     */
    private fun tvCls(): Class<*>? = try {
        // Looked up on every call, so tvStart and tvStop each repeat the reflection. A missing
        // class is logged with the stack and yields null.
        Class.forName("com.zalrotec.freeze.tv.TvXrayEngine")
    } catch (e: Throwable) {
        Log.e(TAG, "TvXrayEngine не найден (IS_TV=true, но класса нет)", e); null
    }

    private fun tvInstance(c: Class<*>): Any? = try {
        // Reads the static INSTANCE field that a Kotlin object exposes. Any failure gives a null
        // receiver.
        c.getField("INSTANCE").get(null)
    } catch (_: Throwable) {
        null
    }

    /**
     * Calls start(Context, String) on the TV core with the config text, and isRunning mirrors its
     * Boolean result. There is no launchAllowed check, no port probe and no watchdog here. Any
     * reflection or core exception reports failure, with the message in statusText.
     */
    private fun tvStart(ctx: Context, json: String, label: String): Boolean {
        CrashLog.mark(ctx, "3h/9 перед Class.forName(TvXrayEngine) — тянет классы libv2ray")
        val c = tvCls() ?: run {
            statusText = "ТВ-ядро недоступно"; return false
        }
        CrashLog.mark(ctx, "3i/9 класс TvXrayEngine ЗАГРУЖЕН, перед вызовом start()")
        return try {
            val r = c.getMethod("start", Context::class.java, String::class.java)
                .invoke(tvInstance(c), ctx, json) as Boolean
            isRunning = r
            statusText = if (r) "VLESS $label (JNI)" else "ТВ-ядро не стартовало"
            trace(if (r) "TV-START OK $label" else "TV-START FAIL")
            Log.i(TAG, "tvStart($label) -> $r")
            r
        } catch (e: Throwable) {
            Log.e(TAG, "tvStart failed", e)
            statusText = "ТВ-ядро: ${e.message}"
            isRunning = false
            false
        }
    }

    /**
     * The finally block resets the running, chain and status fields even when the lookup or the
     * stop call fails, so afterwards the state always reads stopped. process and the watchdog are
     * not touched here.
     */
    private fun tvStop() {
        try {
            val c = tvCls()
            if (c != null) { c.getMethod("stop").invoke(tvInstance(c)); Log.i(TAG, "tvStop ok") }
        } catch (e: Throwable) {
            Log.w(TAG, "tvStop: ${e.message}")
        } finally {
            isRunning = false
            isChainMode = false
            statusText = ""
            chainEntryLabel = ""
            chainExitLabel = ""
        }
    }

    /**
     * All stop paths in this object, including the pre-stop inside each start method, reach tvStop
     * through this alias.
     */
    private fun stopProcess() = tvStop()

    /**
     * Order matters: revoking launchAllowed first makes a launch in progress bail at its next
     * check, and the generation bump ends the watchdog loop when it next wakes.
     */
    fun stop() {
        trace("STOP")
        launchAllowed = false
        autoReconnect = false
        // Новое поколение — текущий watchdog сам завершится.
        runGen.incrementAndGet()
        stopProcess()
    }
    /**
     * Tears down and re-runs the last recorded start. Unlike stop(), it keeps launchAllowed and
     * autoReconnect, so the relaunch is permitted. The branches are tried in order: direct proxy,
     * chain, then single link. Nothing restarts without a stored context or link.
     */
    fun restartSilent() {
        trace("restartSilent")
        runGen.incrementAndGet()
        // Interrupting wakes the old watchdog from its 6 s sleep, so it exits at once instead of
        // on its next check.
        watchdog?.interrupt()
        watchdog = null
        tvStop()
        process = null
        Thread.sleep(150) // дать ОС отпустить порт 10809
        val ctx = lastCtx ?: return
        val entry = lastEntryUri
        when {
            lastMode == MODE_DIRECT_PROXY ->
                startDirectProxy(ctx, lastProxyHost, lastProxyPort, lastProxyUser,
                    lastProxyPass, lastBypass)
            entry != null && lastUri.isNotEmpty() ->
                startChain(ctx, entry, lastUri, lastBypass, lastCustom)
            lastUri.isNotEmpty() ->
                start(ctx, lastUri, lastBypass, lastCustom)
        }
    }

    /**
     * Replaces any previous watchdog. The new one checks every 6 s whether the binary process died
     * while isRunning is still true. Each watchdog makes at most one relaunch attempt and then
     * exits; a successful relaunch starts a fresh watchdog through launchXray.
     */
    private fun startWatchdog() {
        watchdog?.interrupt()
        autoReconnect = true
        // Поколение, под которым живёт ЭТОТ watchdog. Любой stop/restartSilent его
        // сбрасывает — и watchdog сам себя прибьёт на ближайшем обходе.
        val myGen = runGen.incrementAndGet()
        watchdog = Thread {
            while (!Thread.currentThread().isInterrupted && isRunning && runGen.get() == myGen) {
                try { Thread.sleep(6_000) } catch (_: InterruptedException) { break }
                // Перепроверяем поколение ПОСЛЕ сна: STOP/переключение могли
                // заменить этот watchdog свежим; продолжать = дублирование.
                if (runGen.get() != myGen) break
                // A live process or an already-stopped engine just means another 6 s sleep.
                if (process?.isAlive == true || !isRunning) continue
                isRunning = false
                // Marks the engine stopped first, then relaunches only if auto-reconnect is on, no
                // newer generation exists and a context was recorded.
                if (autoReconnect && runGen.get() == myGen && lastCtx != null) {
                    statusText = "Переподключение..."
                    try { Thread.sleep(300) } catch (_: InterruptedException) { break }
                    val entry = lastEntryUri
                    when {
                        lastMode == MODE_DIRECT_PROXY ->
                            startDirectProxy(lastCtx!!, lastProxyHost, lastProxyPort,
                                lastProxyUser, lastProxyPass, lastBypass)
                        entry != null && lastUri.isNotEmpty() ->
                            startChain(lastCtx!!, entry, lastUri, lastBypass, lastCustom)
                        lastUri.isNotEmpty() ->
                            start(lastCtx!!, lastUri, lastBypass, lastCustom)
                    }
                }
                // Reached after any relaunch attempt, or when relaunching is not allowed, so this
                // thread never loops past a death.
                break
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Returns at once when the thread is interrupted; otherwise it only logs. The pauses its
     * callers take afterwards are what let an old listener release the port.
     */
    private fun killOldXray() {
        if (Thread.currentThread().isInterrupted) return
        // На ТВ xray работает внутри процесса — /proc не сканируем.
        Log.i(TAG, "killOldXray: пропуск (IS_TV — xray внутри процесса, /proc не сканируем)")
    }

    /** PID-каталоги в /proc — это имена из цифр. */
    private fun killOldXrayFilter(f: File): Boolean =
        f.isDirectory && f.name.toIntOrNull() != null

    /**
     * host and port are var while the other fields are val, and copy() is how entry links get
     * their flow replaced. The fp, encryption, type and security defaults match the fallbacks in
     * parseVlessUri.
     */
    data class VlessConfig(
        val uuid: String,
        var host: String, var port: Int, val type: String = "tcp", val security: String = "none",
        val sni: String = "", val fp: String = "chrome", val pbk: String = "",
        val sid: String = "", val spx: String = "", val flow: String = "",
        val encryption: String = "none",
        val path: String = "", val mode: String = "", val serviceName: String = "",
        val wsHost: String = "", val alpn: String = ""
    )
}

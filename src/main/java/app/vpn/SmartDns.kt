/*
 * Chooses and queries DNS resolvers for a VPN service. It keeps a fixed provider catalogue and
 * sends hand-built A-record queries over UDP, falling back to TCP. In auto mode it races a set of
 * resolvers against the system resolver to pick a primary and a backup. refreshAuto is the central
 * path: it checks the current pick, throttles reprobes, probes through queryDns in parallel
 * threads, ranks the results, stores the pick in autoPick and may ask RouteManager to reload
 * lanes. resolversFor reads autoPick, and state shared between threads lives in atomics and
 * volatile fields.
 */
package app.vpn

import android.content.Context
import android.net.Network
import android.os.SystemClock
import android.util.Log
import app.vpn.ProbeSample as ResolverCandidate
import app.vpn.RawHit as ProbeResult
import com.zalrotec.freeze.remote.AiSmartDnsPolicy.Provider
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object SmartDns {
    private const val TAG = "SmartDns"

    /**
     * Appended unchanged to both auto-pick log lines written by refreshAuto.
     */
    private const val BUILD_MARKERS =
        " [APK-DNS-DIRECT-V2|APK-SMARTDNS-HOME-EGRESS-V3|APK-GEMINI-DNS-INDEPENDENT-V2|APK-SMARTDNS-AUTO-HEALTH-V2|20261102-DNS-DOH-INDEPENDENT-V1|20261102-GEMINI-DNS-MAGIC-V1|20261103-APK-GEMINI-DNS-COMSS-FIRST-V1|20261103-APK-GEMINI-DNS-COMSS-ONLY-V2|20261103-APK-GEMINI-COMPANION-MATCH-V1|20261104-APK-GEMINI-COUNTRY-COMSS-V3|20261104-APK-GEMINI-COUNTRY-WEBPA-POOL-V4|20261104-APK-GEMINI-NO-POOL-PIN-V5|20261104-APK-GEMINI-COUNTRY-MAGIC-V6]"

    init {
        // Host sets that are built but not referenced.
        setOf("", "", "", "")
        setOf("geminiweb-pa.clients6.google.com", "geller-pa.googleapis.com")
    }

    /**
     * Plaintext DNS servers by host name.
     */
    @JvmField val plainDnsServers: LinkedHashMap<String, List<String>> = linkedMapOf(
        "dns.google" to listOf("8.8.4.4"),
        "cloudflare-dns.com" to listOf("1.1.1.1"),
        "dns.comss.one" to listOf("212.109.195.93", "83.220.169.155"),
        "dns.magicdns.ru" to listOf("", ""),
        "dns.geohide.ru" to listOf("", "", ""),
    )

    /**
     * DNS providers: id, display name and resolver addresses.
     */
    val providers: List<Provider> = listOf(
        Provider("auto", "", listOf("111.88.96.50", "212.109.195.93")),
        Provider("comss-doh", "", listOf("https://dns.comss.one/dns-query")),
        Provider("magic-doh", "MagicDNS DoH · резерв", listOf("https://dns.magicdns.ru/dns-query")),
        Provider("geohide-doh", "", listOf("https://dns.geohide.ru/dns-query")),
        Provider("comss", "Comss.one", listOf("212.109.195.93", "83.220.169.155")),
        Provider("xbox", "Xbox DNS", listOf("111.88.96.50", "111.88.96.51")),
        Provider("xbox-current", "", listOf("", "")),
        Provider("magic", "MagicDNS", listOf("", "")),
        Provider("geohide", "", listOf("", "")),
    )

    // Resolvers probed in auto mode, as provider id to address.
    private val defaultResolvers: List<Pair<String, String>> = listOf(
        "comss" to "212.109.195.93",
        "comss" to "83.220.169.155",
        "comss" to "",
    )

    /**
     * Union of every provider resolver entry, DoH URLs included, and every default resolver
     * address, so membership checks match URLs as well as IPs.
     */
    val knownIps: Set<String> = (providers.flatMap { it.resolvers } +
        defaultResolvers.map { it.second }).toSet()

    // Current auto pick: primary resolver first, then an optional backup.
    private val autoPick = AtomicReference<List<String>?>(null)

    /**
     * Guards startHealthMonitor so that at most one refresh thread runs at a time; the thread
     * clears it when it finishes.
     */
    private val healthStarted = AtomicBoolean(false)

    /**
     * elapsedRealtime of the last finished probe; 0 means no probe yet, which switches off both
     * throttle windows in refreshAuto.
     */
    @Volatile
    private var lastProbeAt = 0L

    /**
     * Set when the primary fails its check or a probe finds nothing usable; it shortens the wait
     * before the next probe from 90 s to 20 s.
     */
    @Volatile
    private var unhealthy = false

    /**
     * Time of the last lane reload requested by refreshAuto; reloads are at least 20 s apart.
     */
    @Volatile
    private var lastRepickAt = 0L

    /**
     * The pick that last triggered a lane reload, so the same pick never reloads twice in a row.
     */
    @Volatile
    private var lastAppliedAuto: List<String> = emptyList()

    /**
     * Computed once at object init, when autoPick is still null, so it holds the static "auto"
     * provider list and never follows later picks.
     */
    val autoResolvers: List<String> = resolversFor("auto")

    // ---- Routing domains per service ----
    val openAiDomains = listOf(
        "domain:chat.com",
        "domain:chatgpt.com",
        "domain:crixet.com",
        "domain:oaistatic.com",
        "domain:oaiusercontent.com",
        "domain:openai.com",
        "domain:oaistatsig.com",
        "domain:sora.com",
        "full:challenges.cloudflare.com",
        "full:forwarder.workos.com",
        "domain:chatgpt.livekit.cloud",
        "full:host.livekit.cloud",
        "full:turn.livekit.cloud",
    )

    val geminiDomains = listOf(
        "domain:gemini.google",
        "domain:gemini.google.com",
        "domain:bard.google.com",
        "full:ai.google.dev",
        "full:aistudio.google.com",
        "full:generativelanguage.googleapis.com",
        "full:proactivebackend-pa.googleapis.com",
        "full:robinfrontend-pa.googleapis.com",
        "full:geminiweb-pa.clients6.google.com",
        "full:gemini.gstatic.com",
        "full:alkalicore-pa.clients6.google.com",
        "full:alkalimakersuite-pa.clients6.google.com",
        "full:webchannel-alkalimakersuite-pa.clients6.google.com",
        "full:notebooklm.google.com",
        "full:notebook.google.com",
        "full:signaler-pa.clients6.google.com",
        "full:waa-pa.clients6.google.com",
        "full:jnn-pa.googleapis.com",
        "full:ogads-pa.clients6.google.com",
    )

    val claudeDomains = listOf(
        "domain:claude.ai",
        "domain:claude.com",
        "domain:anthropic.com",
        "domain:claudeusercontent.com",
        "domain:claude.site",
        "domain:servd-anthropic.com",
    )

    val grokDomains = listOf(
        "domain:grok.com",
        "domain:x.ai",
    )

    val copilotDomains = listOf(
        "domain:copilot.com",
        "domain:copilot.microsoft.com",
        "full:sydney.bing.com",
        "domain:edgeservices.bing.com",
    )

    val notionDomains = listOf(
        "domain:notion.com",
        "domain:notion.so",
        "domain:notion.site",
        "domain:notion-static.com",
        "domain:notionusercontent.com",
    )

    // Service id -> app packages of that service.
    private val servicePackages: LinkedHashMap<String, Set<String>> = linkedMapOf(
        "openai" to setOf("com.openai.chatgpt"),
        "gemini" to setOf("com.google.android.apps.bard"),
        "claude" to setOf("com.anthropic.claude"),
        "grok" to setOf("ai.x.grok"),
        "copilot" to setOf("com.microsoft.copilot"),
        "notion" to setOf("notion.id"),
    )

    /**
     * Live key view of servicePackages, in insertion order; supportedServices and the filters
     * below all use it.
     */
    val serviceNames = servicePackages.keys

    val openaiDomains get() = openAiDomains
    /**
     * Both aliases return knownIps, which also contains DoH URLs.
     */
    val knownHosts get() = knownIps
    val knownDnsServers get() = knownIps

    /**
     * These map the probe types' rttMs and unlock onto the names refreshAuto ranks by; on a
     * candidate, healthy is the "answers differ from baseline" flag set in refreshAuto.
     */
    private val ProbeResult.latencyMs get() = rttMs
    private val ResolverCandidate.latencyMs get() = rttMs
    private val ResolverCandidate.healthy get() = unlock

    fun serviceLabel(service: String): String = serviceDisplayName(service)

    fun normalize(providerId: String?): String = normalizeProvider(providerId)

    @JvmStatic fun startHealthCheck(context: Context) = startHealthMonitor(context)

    /**
     * Public entry to queryDns; a server that is not a dotted IPv4 literal yields an empty list.
     */
    fun query(network: Network?, server: String, host: String): List<String> = queryDns(network, server, host)

    fun addresses(ips: List<String>): List<String> = filterPublic(ips)

    /**
     * Keeps input order and duplicates; only entries present in knownIps survive.
     */
    fun filterKnownIps(values: Collection<String>): List<String> = values.filter { it in knownIps }

    /** The DoH URL among the provider's resolvers, if it has one. */
    fun dohUrlFor(providerId: String?): String? = resolversFor(providerId).firstOrNull { it.startsWith("https://") }

    // Where a plain DNS query to [server] goes: its port 53, unless the system property
    // "smartdns.redirect" ("ip=host:port,...") points that server elsewhere.
    private fun dnsTarget(server: InetAddress): InetSocketAddress {
        val mapped = System.getProperty("smartdns.redirect").orEmpty().split(',')
            .firstOrNull { it.substringBefore('=') == server.hostAddress }?.substringAfter('=')
            ?: return InetSocketAddress(server, 53)
        // A port that does not parse throws here, inside queryDns's try blocks, so that transport
        // attempt counts as failed.
        return InetSocketAddress(mapped.substringBeforeLast(':'), mapped.substringAfterLast(':').toInt())
    }

    fun serviceDisplayName(service: String): String {
        return when (service) {
            "claude" -> "Claude"
            "gemini" -> "Gemini"
            "notion" -> "Notion"
            "openai" -> ""
            "grok" -> "Grok"
            "copilot" -> "Copilot"
            else -> service
        }
    }

    // Builds a plain DNS query for the A record of [host].
    private fun buildQuery(id: Int, host: String): ByteArray {
        // Emits a 12-byte header (id, flags 0x0100, one question, zero other counts), then the
        // name as length-prefixed labels, then type and class.
        val out = ByteArrayOutputStream()
        // The id is written big-endian; parseAnswers rejects any reply whose id differs.
        out.write(id ushr 8)
        out.write(id and 0xff)
        // Flags: recursion desired.
        out.write(1)
        out.write(0)
        // One question.
        out.write(0)
        out.write(1)
        // No answer, authority or additional records.
        for (index in 0 until 3) {
            out.write(0)
            out.write(0)
        }
        // A trailing dot is dropped first, so "chatgpt.com." encodes as 7 "chatgpt" 3 "com" 0.
        for (label in host.trimEnd('.').split('.')) {
            // Empty labels (from ".." or a leading dot) and labels longer than 63 characters are
            // dropped rather than failing the query.
            if (label.isEmpty() || label.length > 63) {
                continue
            }
            val bytes = label.toByteArray(Charsets.UTF_8)
            out.write(bytes.size)
            out.write(bytes)
        }
        // A zero-length label terminates the name.
        out.write(0)
        // QTYPE A, QCLASS IN.
        out.write(0)
        out.write(1)
        out.write(0)
        out.write(1)
        return out.toByteArray()
    }

    /**
     * Plaintext DNS servers, extended by the stored host overrides when [context] is given.
     */
    fun dnsServerHosts(context: Context?): LinkedHashMap<String, List<String>> {
        // Starts from a copy, so overrides never change the shared plainDnsServers map.
        val map = LinkedHashMap<String, List<String>>()
        map.putAll(plainDnsServers)
        var overrides: Map<String, List<String>> = emptyMap()
        // Any load failure is ignored and the defaults are returned unchanged.
        try {
            val loaded = if (context != null) DnsHostStore.load(context) else null
            if (loaded != null) {
                overrides = loaded
            }
        } catch (e: Exception) {
        }
        for ((key, value) in overrides) {
            // An override replaces the default entry with the same key; blank keys and empty
            // address lists are skipped.
            if (!key.isBlank() && value.isNotEmpty()) {
                map[key] = value
            }
        }
        return map
    }

    fun providerShortName(providerId: String?): String {
        return when (providerId) {
            null -> ""
            "xbox-current", "xbox" -> ""
            "geohide" -> ""
            "comss" -> "Comss"
            "magic" -> "MagicDNS"
            else -> ""
        }
    }

    fun providerIdForIp(ip: String): String? {
        val resolver = defaultResolvers.firstOrNull { it.second == ip }
        if (resolver != null) {
            return resolver.first
        }
        return providers.firstOrNull { it.resolvers.contains(ip) }?.id
    }

    fun supportedServices(): Set<String> = serviceNames

    fun filterKnownServices(services: Set<String>): LinkedHashSet<String> {
        // Result order follows the input set's iteration order, and unknown ids are dropped.
        return services.filterTo(LinkedHashSet()) { serviceNames.contains(it) }
    }

    private fun parseIpv4(address: String): InetAddress? {
        // getByAddress with raw bytes does no name lookup; octets 128 to 255 wrap to negative
        // bytes, which it reads as unsigned.
        val parts = address.split('.')
        if (parts.size != 4) {
            return null
        }
        val bytes = ByteArray(4)
        for (index in 0 until 4) {
            // Non-numeric parts, or parts outside 0..255, reject the whole string.
            val value = parts[index].toIntOrNull() ?: return null
            if (value < 0 || value >= 256) {
                return null
            }
            bytes[index] = value.toByte()
        }
        return InetAddress.getByAddress(bytes)
    }

    fun isPublicIpv4(ip: String): Boolean {
        val parts = ip.split('.')
        if (parts.size != 4) {
            return false
        }
        // The non-local return inside map makes the whole function return false on the first
        // non-numeric octet.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it < 0 || it >= 256 }) {
            return false
        }
        val first = octets[0]
        val second = octets[1]
        return first != 0 && first != 127 && first < 224 && first != 10 &&
            !(first == 169 && second == 254) &&
            !(first == 172 && second >= 16 && second < 32) &&
            !(first == 192 && second == 168)
    }

    /**
     * Normalises a DNS provider id; unknown ids fall back to Auto.
     */
    fun normalizeProvider(providerId: String?): String {
        // Null and unknown ids both give "auto"; because that id is in providers, the first()
        // lookups in providerDisplayName and resolversFor never throw.
        return providers.firstOrNull { it.id == providerId }?.id ?: "auto"
    }

    /**
     * Enabled services that have at least one of their packages in [packages].
     */
    fun servicesForPackages(packages: LinkedHashSet<String>, enabled: Set<String>): LinkedHashSet<String> {
        val result = LinkedHashSet<String>()
        // Iterates serviceNames, so the result follows the servicePackages order, not the order of
        // [packages].
        for (service in serviceNames) {
            if (!enabled.contains(service)) {
                continue
            }
            if (packagesFor(service).any { packages.contains(it) }) {
                result.add(service)
            }
        }
        return result
    }

    fun packagesFor(service: String): Set<String> {
        // Unknown services have no packages, so they never match in servicesForPackages.
        return servicePackages[service] ?: emptySet()
    }

    // Reads the IPv4 addresses from the answer section of a DNS response.
    private fun parseAnswers(packet: ByteArray, length: Int, id: Int): List<String> {
        // Anything shorter than the 12-byte header has no answers.
        if (length < 12) {
            return emptyList()
        }
        val responseId = ((packet[0].toInt() and 0xff) shl 8) or (packet[1].toInt() and 0xff)
        val flags = ((packet[2].toInt() and 0xff) shl 8) or (packet[3].toInt() and 0xff)
        // Only a reply with the query's id and a zero RCODE (low 4 flag bits) is read; an error
        // reply yields an empty list, which queryDns returns without trying TCP.
        if (responseId != id || (flags and 0xf) != 0) {
            return emptyList()
        }
        val questionCount = ((packet[4].toInt() and 0xff) shl 8) or (packet[5].toInt() and 0xff)
        val answerCount = ((packet[6].toInt() and 0xff) shl 8) or (packet[7].toInt() and 0xff)
        var offset = 12
        for (question in 0 until questionCount) {
            // Each question is a name plus 4 bytes of type and class.
            offset = skipName(packet, length, offset) + 4
            if (offset > length) {
                return emptyList()
            }
        }
        // Eight is only the initial capacity; all A records present are collected.
        val result = ArrayList<String>(if (answerCount > 8) 8 else answerCount)
        var index = 0
        // Each answer needs at least a name and 10 fixed bytes: type 2, class 2, TTL 4, data
        // length 2.
        while (index < answerCount && offset + 10 <= length) {
            val nameEnd = skipName(packet, length, offset)
            val dataStart = nameEnd + 10
            if (dataStart > length) {
                break
            }
            val type = ((packet[nameEnd].toInt() and 0xff) shl 8) or (packet[nameEnd + 1].toInt() and 0xff)
            val dataLength = ((packet[nameEnd + 8].toInt() and 0xff) shl 8) or (packet[nameEnd + 9].toInt() and 0xff)
            if (dataLength < 0) {
                break
            }
            // A record whose data would run past the packet stops parsing, but addresses already
            // collected are kept.
            offset = dataStart + dataLength
            if (offset > length) {
                break
            }
            // Only type-1 records with 4 data bytes become addresses; nameEnd + 11..13 are
            // dataStart + 1..3.
            if (type == 1 && dataLength == 4) {
                result.add(
                    (packet[dataStart].toInt() and 0xff).toString() + "." +
                        (packet[nameEnd + 11].toInt() and 0xff) + "." +
                        (packet[nameEnd + 12].toInt() and 0xff) + "." +
                        (packet[nameEnd + 13].toInt() and 0xff)
                )
            }
            index++
        }
        return result
    }

    fun providerDisplayName(providerId: String?): String {
        return providers.first { it.id == normalizeProvider(providerId) }.displayName
    }

    fun filterPublic(ips: List<String>): List<String> {
        return ips.filter { isPublicIpv4(it) }.distinct()
    }

    // Queries [server] for [host] over UDP, falling back to TCP when UDP fails.
    private fun queryDns(network: Network?, server: String, host: String): List<String> {
        // A server that is not an IPv4 literal yields an empty, non-null result here, so the TCP
        // path below is skipped for it too.
        val udpAddress = parseIpv4(server)
        val udpAnswers: List<String>? = if (udpAddress == null) {
            emptyList()
        } else {
            // The id is the low 16 bits of nanoTime, with 0 replaced by 1.
            var id = (System.nanoTime() and 0xffffL).toInt()
            if (id == 0) {
                id = 1
            }
            val query = buildQuery(id, host)
            try {
                DatagramSocket().use { socket ->
                    socket.soTimeout = 700
                    if (network != null) {
                        try {
                            // If binding to [network] fails, the socket silently uses the default
                            // network.
                            network.bindSocket(socket)
                        } catch (e: Exception) {
                        }
                    }
                    socket.send(DatagramPacket(query, query.size, dnsTarget(udpAddress)))
                    // Replies longer than 512 bytes are cut to the buffer size by DatagramPacket,
                    // and parseAnswers then stops at the truncated record.
                    val buffer = ByteArray(512)
                    val packet = DatagramPacket(buffer, 512)
                    socket.receive(packet)
                    parseAnswers(buffer, packet.length, id)
                }
            } catch (e: Exception) {
                null
            }
        }
        // Only an exception falls back to TCP; a UDP reply with no A records is final.
        if (udpAnswers != null) {
            return udpAnswers
        }

        val tcpAddress = parseIpv4(server) ?: return emptyList()
        var id = (0xffffL and System.nanoTime()).toInt()
        if (id == 0) {
            id = 1
        }
        val query = buildQuery(id, host)
        val tcpAnswers: List<String>? = try {
            Socket().use { socket ->
                socket.soTimeout = 700
                if (network != null) {
                    try {
                        network.bindSocket(socket)
                    } catch (e: Exception) {
                    }
                }
                // Connect and each read are bounded by 700 ms, so one TCP attempt can take about
                // 1.4 s on top of the UDP wait.
                socket.connect(dnsTarget(tcpAddress), 700)
                val output = socket.getOutputStream()
                // Two-byte length prefix for DNS over TCP.
                output.write(byteArrayOf((query.size shr 8).toByte(), (query.size and 0xff).toByte()))
                output.write(query)
                output.flush()
                val input = socket.getInputStream()
                val high = input.read()
                val low = input.read()
                // These returns are non-local from the inline use block: they close the socket and
                // return empty from queryDns directly.
                if (high < 0 || low < 0) {
                    return emptyList()
                }
                val size = (high shl 8) or low
                // Reply lengths outside 1..2048 are refused.
                if (size <= 0 || size > 2048) {
                    return emptyList()
                }
                val buffer = ByteArray(size)
                var read = 0
                // On early end of stream, only the bytes actually read are parsed.
                while (read < size) {
                    val count = input.read(buffer, read, size - read)
                    if (count < 0) {
                        break
                    }
                    read += count
                }
                parseAnswers(buffer, read, id)
            }
        } catch (e: Exception) {
            null
        }
        return tcpAnswers ?: emptyList()
    }

    /**
     * Re-checks the current auto pick and, when due, probes the auto resolvers and
     * picks a primary and a backup resolver.
     */
    fun refreshAuto(context: Context) {
        // Two phases: a cheap check of the current primary, then, if that fails or is due, a full
        // parallel probe and re-pick.
        val now = SystemClock.elapsedRealtime()
        val current = autoPick.get() ?: emptyList()
        val primary = current.firstOrNull()
        // The fast check runs only inside the 90 s window after a healthy probe; a primary that
        // resolves either probe host to a public address keeps the pick with no probe.
        if (primary != null && !unhealthy && now - lastProbeAt < 90000L) {
            val network = try {
                underlyingNetworkInfo(context).network
            } catch (e: Exception) {
                null
            }
            val answers = queryDns(network, primary, "chatgpt.com")
            val healthy = filterPublic(
                if (filterPublic(answers).isEmpty()) queryDns(network, primary, "claude.ai") else answers
            )
            if (healthy.isNotEmpty()) {
                return
            }
            // A failed check falls through; for example, with the last probe 30 s ago the 20 s
            // unhealthy window has passed and a new probe runs, while 10 s ago it returns and
            // waits.
            unhealthy = true
        }
        // Throttle: after a healthy probe wait 90 s, after a failed one 20 s; a zero lastProbeAt
        // always allows probing.
        if ((unhealthy && lastProbeAt != 0L && now - lastProbeAt < 20000L) ||
            (!unhealthy && lastProbeAt != 0L && now - lastProbeAt < 90000L)
        ) {
            return
        }

        val network = try {
            underlyingNetworkInfo(context).network
        } catch (e: Exception) {
            null
        }
        // The baseline is the system resolver's public answer set for the same host, used to spot
        // resolvers that answer differently.
        val baseline = AtomicReference<Set<String>>(emptySet())
        val results = Collections.synchronizedList(ArrayList<ProbeResult>())
        val threads = ArrayList<Thread>(defaultResolvers.size + 1)
        // Baseline answer from the system resolver.
        threads.add(Thread {
            try {
                val addresses = network?.getAllByName("chatgpt.com") ?: InetAddress.getAllByName("chatgpt.com")
                baseline.set(filterPublic(addresses.mapNotNull { it.hostAddress }).toSet())
            } catch (e: Exception) {
            }
        })
        for ((providerId, ip) in defaultResolvers) {
            threads.add(Thread {
                val started = SystemClock.elapsedRealtime()
                val answers = queryDns(network, ip, "chatgpt.com")
                results.add(ProbeResult(providerId, ip, SystemClock.elapsedRealtime() - started, answers))
            })
        }
        for (thread in threads) {
            thread.isDaemon = true
            thread.start()
        }
        // All threads share one 1.8 s deadline; results added after the snapshot below are
        // ignored, and the daemon threads are left to finish alone.
        val deadline = SystemClock.elapsedRealtime() + 1800L
        for (thread in threads) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0L) {
                break
            }
            try {
                thread.join(remaining)
            } catch (e: InterruptedException) {
                break
            }
        }

        val baselineIps = baseline.get()
        // Copying under the list's own lock is needed because late probe threads may still be
        // adding results.
        val snapshot = synchronized(results) { results.toList() }
        val candidates = snapshot.map { result ->
            val publicIps = filterPublic(result.answers)
            // A resolver counts only when it answers differently from the baseline.
            val differs = publicIps.isNotEmpty() && (baselineIps.isEmpty() || publicIps.toSet() != baselineIps)
            ResolverCandidate(result.providerId, result.ip, if (publicIps.isEmpty()) null else result.latencyMs, differs)
        }
        val usable = candidates.mapNotNull { candidate ->
            val latency = candidate.latencyMs
            // Usable means: answer differs, a latency is present (so public answers exist), and
            // the resolver address itself is a public IPv4.
            if (!candidate.healthy || latency == null || latency < 0L || !isPublicIpv4(candidate.ip)) null else candidate
        }
        // Duplicate addresses keep their first occurrence, then sorting is fastest first.
        val ranked = usable.distinctBy { it.ip }.sortedWith(compareBy { it.latencyMs })

        val picked: List<String> = if (ranked.isNotEmpty()) {
            val best = ranked.first()
            // The backup prefers another provider id and falls back to any other address; with a
            // single usable resolver the pick has one entry.
            var backup = ranked.firstOrNull { it.providerId != best.providerId && it.ip != best.ip }
            if (backup == null) {
                backup = ranked.firstOrNull { it.ip != best.ip }
            }
            var pick = listOfNotNull(best.ip, backup?.ip)
            val currentPrimary = current.firstOrNull()
            if (currentPrimary != null) {
                val currentCandidate = ranked.firstOrNull { it.ip == currentPrimary }
                // Keep the current primary while it is at most 200 ms slower than the best.
                if (currentCandidate != null && currentCandidate.latencyMs!! <= best.latencyMs!! + 200L) {
                    val currentBackup = current.getOrNull(1)
                    val backupIp = if (currentBackup != null) {
                        ranked.firstOrNull { it.ip == currentBackup }?.ip ?: backup?.ip
                    } else {
                        backup?.ip
                    }
                    // distinct covers the case where the new backup equals the kept primary.
                    pick = listOfNotNull(currentPrimary, backupIp).distinct()
                }
            }
            pick
        } else {
            emptyList()
        }

        Log.i(TAG, "auto pick " + picked.joinToString() + BUILD_MARKERS)
        lastProbeAt = SystemClock.elapsedRealtime()
        // No usable resolver keeps the old autoPick and marks the state unhealthy, so the next
        // attempt comes after 20 s.
        if (picked.isEmpty()) {
            unhealthy = true
            return
        }
        unhealthy = false
        autoPick.set(picked)
        // From here on the pick is stored; the checks below only decide whether lanes are reloaded
        // now.
        if (picked == current || picked == lastAppliedAuto) {
            return
        }
        // No reload while the VPN service is not running, when proxyKind is 2, in DNS bypass, or
        // within 20 s of the last reload.
        if (!AntiblockVpnService.isRunning) {
            return
        }
        if (VpnState.proxyKind == 2) {
            return
        }
        if (VpnState.isDnsBypass()) {
            return
        }
        val repickAt = SystemClock.elapsedRealtime()
        if (repickAt - lastRepickAt < 20000L) {
            return
        }
        lastAppliedAuto = picked
        lastRepickAt = repickAt
        Log.i(TAG, "auto repick " + describeAuto() + BUILD_MARKERS)
        // Recorded before the reload request, so a repeat of this pick does not reload again.
        RouteManager.requestLaneReload(context, "smartdns-auto")
    }

    fun resolversFor(providerId: String?): List<String> {
        val normalized = normalizeProvider(providerId)
        // For auto with a pick, the comss DoH URL comes first, then the picked primary and backup;
        // distinct removes any repeat.
        if (normalized == "auto") {
            val picked = autoPick.get()
            if (picked != null && picked.isNotEmpty()) {
                return (listOf("https://dns.comss.one/dns-query") + picked).distinct()
            }
        }
        // Without a pick, auto returns its static list from providers.
        return providers.first { it.id == normalized }.resolvers
    }

    fun startHealthMonitor(context: Context) {
        // Does nothing when auto is off for the saved settings or a refresh is already running;
        // the compare-and-set makes the start atomic.
        if (isAutoDisabled(context) || !healthStarted.compareAndSet(false, true)) {
            return
        }
        // The thread holds only the application context, not the caller's.
        val appContext = context.applicationContext
        val thread = Thread {
            try {
                refreshAuto(appContext)
            } finally {
                // Cleared in finally so a failing refresh still lets later calls start a new one.
                healthStarted.set(false)
            }
        }
        thread.isDaemon = true
        thread.name = "smartdns-health"
        thread.start()
    }

    /**
     * Maps an app package name to its service id, or null when none matches.
     */
    fun serviceForPackage(packageName: String): String? {
        // Returns the first service, in map order, whose package set contains [packageName].
        return servicePackages.entries.firstOrNull { it.value.contains(packageName) }?.key
    }

    /**
     * True unless the saved provider is Auto and at least one service is enabled.
     */
    fun isAutoDisabled(context: Context): Boolean {
        // Auto stays off while proxyKind is 2 or DNS bypass is on.
        if (VpnState.proxyKind != 2 && !VpnState.isDnsBypass()) {
            try {
                // Reading the saved settings may throw; any failure counts as disabled.
                if (RouteManager.smartDnsProvider(context) == "auto" && RouteManager.smartDnsServices(context).isNotEmpty()) {
                    return false
                }
            } catch (e: Exception) {
            }
        }
        return true
    }

    // Returns the offset just past the (possibly compressed) name starting at [start].
    private fun skipName(packet: ByteArray, length: Int, start: Int): Int {
        // Each loop step reads one length byte; a zero byte ends the name and a pointer ends it
        // after 2 bytes, e.g. 0xC0 0x0C at offset 12 returns 14.
        var offset = start
        var labels = 0
        while (offset < length) {
            // At most 16 labels are walked, which bounds the work on malformed input; the offset
            // reached is then returned as is.
            if (labels++ >= 16) {
                break
            }
            val value = packet[offset]
            val labelLength = value.toInt() and 0xff
            if (labelLength == 0) {
                return offset + 1
            }
            if ((value.toInt() and 0xc0) == 0xc0) {
                offset += 2
                // Results are clamped to [length], so callers' bounds checks see at most the
                // packet end.
                return if (offset > length) length else offset
            }
            offset += labelLength + 1
        }
        return if (offset <= length) offset else length
    }

    fun describeAuto(): String {
        val picked = autoPick.get() ?: emptyList()
        if (picked.isEmpty()) {
            // With no pick, it reports the static auto list that resolversFor also falls back to.
            return "auto=fallback " + providers.first { it.id == "auto" }.resolvers.joinToString(",")
        }
        val backupIp = picked.getOrNull(1)
        // Names come from providerIdForIp, so addresses listed by several providers show the first
        // match found there.
        val backup = if (backupIp != null) providerShortName(providerIdForIp(backupIp)) else "none"
        val primary = providerShortName(providerIdForIp(picked[0]))
        return "auto=" + primary + " " + picked[0] + " backup=" + backup + " unhealthy=" + unhealthy
    }
}

/**
 * refreshAuto reads only its network field and falls back to the default network when this call
 * throws.
 */
internal fun underlyingNetworkInfo(context: Context) = com.zalrotec.freeze.remote.NetworkState.snapshot(context)

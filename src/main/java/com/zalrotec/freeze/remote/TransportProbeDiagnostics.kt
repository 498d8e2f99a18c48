/*
 * Keeps a bounded, redacted text journal of transport-probe diagnostics and turns it into a
 * per-transport bottleneck summary. configure gates every write; register maps a local port to a
 * Scope so beginProbe can hand out a ProbeTrace, whose finish writes one "event=probe" line
 * through event. summary re-parses the journal: lines containing "event=start" with a type= field
 * map waves to transports, then recent probe lines feed SummaryAcc counters and percentiles.
 * XrayRing filters sidecar log lines, attributes them to candidates through session ids, and
 * mirrors relevant ones into the same journal. The journal deque is guarded by synchronizing on
 * itself.
 */
package com.zalrotec.freeze.remote

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicLong

object TransportProbeDiagnostics {
    /**
     * Shown in the placeholder text that dump and summary return when collection is off or nothing
     * has been collected.
     */
    const val BUILD_MARKER = "APK-WL-DIAG-STAGES-V1|APK-WL-DIAG-BOTTLENECK-V1"

    private const val MAX_LINES = 1_600
    private const val MAX_LINE_CHARS = 900

    /**
     * Read without locking by every entry point except unregister, so a change takes effect on the
     * next call from any thread.
     */
    @Volatile private var enabled = false
    private val serial = AtomicLong()
    private val journal = ArrayDeque<String>()
    /**
     * Keyed by local port only, so a later register on the same port replaces the earlier scope.
     */
    private val ports = ConcurrentHashMap<Int, Scope>()

    private val uri = Regex("""(?i)(?:vless|vmess|trojan|ss|hysteria2?)://[^\s|]+""")
    private val uuid = Regex("""(?i)\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\b""")
    private val headers =
        Regex("""(?i)\b(?:proxy-authorization|authorization|set-cookie|cookie)\s*[:=]\s*[^\r\n|]*""")
    private val authToken =
        Regex("""(?i)\b(?:Bearer|Basic)\s+[A-Za-z0-9._~+/=-]+""")
    /**
     * Matches an optionally quoted key name, then a quoted value or a value running up to
     * whitespace, comma, semicolon or pipe.
     */
    private val secret = Regex(
        """(?i)["']?\b(?:password|privateKey|publicKey|pbk|sid|shortId|authorization|cookie|token|uuid)\b["']?\s*[:=]\s*(?:"[^"]*"|'[^']*'|[^\s,;|]+)"""
    )

    data class Scope(
        val wave: String,
        val candidate: Int,
        val port: Int
    )

    /**
     * Turning collection off discards the journal and port map; turning it back on starts empty.
     */
    fun configure(allow: Boolean) {
        enabled = allow
        if (!allow) {
            synchronized(journal) { journal.clear() }
            ports.clear()
        }
    }

    /**
     * The counter is shared by all kinds, so ids stay unique within the process, e.g. "scan-1"
     * then "check-2".
     */
    fun newWave(kind: String): String = "$kind-${serial.incrementAndGet()}"

    fun register(scope: Scope, context: String) {
        if (!enabled) return
        ports[scope.port] = scope
        event(scope.wave, "candidate", "c=${scope.candidate} port=${scope.port} $context")
    }

    fun unregister(scope: Scope) {
        // The two-argument remove only deletes when the port still maps to this exact scope, so a
        // stale unregister cannot drop a newer registration.
        ports.remove(scope.port, scope)
    }

    fun event(wave: String, kind: String, detail: String) {
        if (!enabled) return
        // The timestamp and wave are added before sanitizing, so the whole line, detail included,
        // goes through redaction and the length cap.
        val line = sanitize("${System.currentTimeMillis()} wave=$wave event=$kind $detail")
        synchronized(journal) {
            journal.addLast(line)
            // Drops the oldest lines so at most MAX_LINES remain.
            while (journal.size > MAX_LINES) journal.removeFirst()
        }
    }

    fun dump(maxLines: Int = MAX_LINES): String {
        if (!enabled) {
            return "($BUILD_MARKER: dev collection disabled)"
        }
        val selected = synchronized(journal) {
            // maxLines is clamped to 1..MAX_LINES (0 gives one line); the copy is taken under the
            // lock and joined outside it.
            journal.toList().takeLast(maxLines.coerceIn(1, MAX_LINES))
        }
        return selected
            .joinToString("\n")
            .ifEmpty { "($BUILD_MARKER: empty)" }
    }

    fun summary(maxProbes: Int = 400): String {
        if (!enabled) return "($BUILD_MARKER: сбор диагностики выключен)"
        val lines = synchronized(journal) { journal.toList() }
        val waveTransport = HashMap<String, String>()
        // First pass: a later start line for the same wave overwrites its transport.
        for (ln in lines) {
            if ("event=start" in ln) {
                val w = field(ln, "wave=") ?: continue
                val t = field(ln, "type=") ?: continue
                waveTransport[w] = t
            }
        }
        val byT = LinkedHashMap<String, SummaryAcc>()
        var seen = 0
        // Walks newest first and stops after maxProbes probe lines; seen is the count shown in the
        // header.
        for (ln in lines.asReversed()) {
            if (seen >= maxProbes) break
            if ("event=probe" !in ln) continue
            seen++
            val w = field(ln, "wave=") ?: "?"
            val t = waveTransport[w] ?: "unknown"
            val a = byT.getOrPut(t) { SummaryAcc() }
            a.n++
            val ok = (field(ln, "ok=") == "true")
            if (ok) a.ok++
            if (field(ln, "cancelled=") == "true") a.cancelled++
            field(ln, "totalMs=")?.toLongOrNull()?.let { a.total.add(it) }
            // completedMs=[LOCAL_CONNECT=5,TARGET_TLS=40,...]
            val cm = Regex("""completedMs=\[(.*?)]""").find(ln)?.groupValues?.get(1).orEmpty()
            if (cm.isNotEmpty()) {
                for (part in cm.split(",")) {
                    val kv = part.split("=")
                    if (kv.size == 2) {
                        val l = kv[1].trim().toLongOrNull() ?: continue
                        a.stage.getOrPut(kv[0].trim()) { ArrayList() }.add(l)
                    }
                }
            }
            // phase holds the phase current when the probe finished, counted as ok or failed.
            field(ln, "phase=")?.let { ph ->
                // last reached phase — окончание попытки
                val slot = a.terminal.getOrPut(ph) { intArrayOf(0, 0) }
                if (ok) slot[0]++ else slot[1]++
            }
            if (!ok) {
                val exName = field(ln, "exception=")
                // прочитать detail для сводки по классу
                val det = ln.substringAfter("detail=", "").ifEmpty { null }
                val key = failureKey(exName, det)
                a.errors[key] = (a.errors[key] ?: 0) + 1
            }
        }
        if (byT.isEmpty()) return "($BUILD_MARKER: проб ещё не было)"
        // Known phases come first in pipeline order, then any other stage names in first-seen
        // order; distinct removes the overlap.
        val order = listOf(
            "LOCAL_CONNECT", "SOCKS_GREETING", "SOCKS_CONNECT_REPLY",
            "TARGET_TLS", "HTTP_WRITE", "HTTP_STATUS"
        )
        val sb = StringBuilder()
        sb.append("── УЗКИЕ МЕСТА (посл. $seen проб) ──")
        for ((t, a) in byT) {
            // Integer division truncates, e.g. 2 ok of 3 probes gives 66%.
            val pct = if (a.n > 0) (a.ok * 100) / a.n else 0
            sb.append("\n").append(t).append(": проб=").append(a.n)
                .append(" ok=").append(a.ok).append(" (").append(pct).append("%)")
            if (a.cancelled > 0) sb.append(" отмен=").append(a.cancelled)
            if (a.total.isNotEmpty()) {
                sb.append(" всего p50=").append(pctl(a.total, 50))
                    .append("ms p95=").append(pctl(a.total, 95)).append("ms")
            }
            val stageKeys = (order + a.stage.keys).distinct()
                .filter { a.stage[it]?.isNotEmpty() == true }
            if (stageKeys.isNotEmpty()) {
                sb.append("\n  этапы p50/p95: ")
                sb.append(stageKeys.joinToString(" ") { k ->
                    "${shortStage(k)}=${pctl(a.stage[k]!!, 50)}/${pctl(a.stage[k]!!, 95)}"
                })
            }
            if (a.terminal.isNotEmpty()) {
                sb.append("\n  заверш.на: ")
                // Top four end phases by total count; ties keep insertion order. For o=3, f=1 the
                // tag is "ok×3,fail×1".
                sb.append(a.terminal.entries
                    .sortedByDescending { it.value[0] + it.value[1] }
                    .take(4)
                    .joinToString(" ") { (k, v) ->
                        val o = v[0]; val f = v[1]
                        val tag = when {
                            f > 0 && o > 0 -> "ok×$o,fail×$f"
                            f <= 0 -> "ok×$o"
                            else -> "fail×$f"
                        }
                        "${shortStage(k)}($tag)"
                    })
            }
            if (a.errors.isNotEmpty()) {
                sb.append("\n  ошибки: ")
                // Top five failure keys by count.
                sb.append(a.errors.entries
                    .sortedByDescending { it.value }
                    .take(5)
                    .joinToString(" ") { (k, v) -> "$k×$v" })
            }
        }
        return sb.toString()
    }

    /**
     * Значение поля по ключу вида "key=" в строке журнала. completedMs=[a,b]
     * берётся до ']'; остальные поля — до ближайшего пробела.
     */
    private fun field(line: String, key: String): String? {
        // The key is matched as a plain substring at its first occurrence, so it must not appear
        // earlier in the line.
        val i = line.indexOf(key)
        if (i < 0) return null
        val from = i + key.length
        if (from >= line.length) return null
        // Returns the text between the brackets ("" for "[]"), or null when no closing bracket
        // follows.
        if (line[from] == '[') {
            val end = line.indexOf(']', from)
            return if (end > from) line.substring(from + 1, end) else null
        }
        var end = from
        // Reads up to the next space or end of line; an empty value yields null.
        while (end < line.length && line[end] != ' ') end++
        return if (end > from) line.substring(from, end) else null
    }

    /** Класс провала для группировки ошибок — имя исключения из exception либо эвристика по detail. */
    private fun failureKey(exception: String?, detail: String?): String {
        // "none" is ProbeTrace's default when failure was never called, so it falls through to the
        // detail heuristics.
        if (!exception.isNullOrEmpty() && exception != "none") return exception
        val d = detail?.lowercase().orEmpty()
        // The first matching branch wins, e.g. "socks timeout" becomes "timeout", not
        // "socks-reject".
        return when {
            "reality" in d -> "reality-invalid"
            "timeout" in d || "таймаут" in d || "deadline" in d -> "timeout"
            "refus" in d || "отказ" in d -> "refused"
            "reset" in d || "сброс" in d -> "reset"
            "отмен" in d || "cancel" in d -> "cancelled"
            "socks" in d -> "socks-reject"
            // Otherwise the key is the first 18 characters of the lowercased, trimmed detail with
            // spaces turned into hyphens.
            d.isBlank() -> "unknown"
            else -> d.trim().take(18).replace(' ', '-')
        }
    }

    /**
     * Unknown stage names are cut to their first five characters.
     */
    private fun shortStage(s: String): String = when (s) {
        "LOCAL_CONNECT" -> "LOCAL"
        "SOCKS_GREETING" -> "GREET"
        "SOCKS_CONNECT_REPLY" -> "REPLY"
        "TARGET_TLS" -> "TLS"
        "HTTP_WRITE" -> "HTTPw"
        "HTTP_STATUS" -> "HTTPs"
        else -> s.take(5)
    }

    private fun pctl(values: List<Long>, p: Int): Long {
        if (values.isEmpty()) return 0
        val sorted = values.sorted()
        // Nearest-rank index: for 10 values p95 gives ceil(9.5)-1 = 9 and p50 gives ceil(5)-1 = 4;
        // the clamp keeps p=0 at index 0.
        val idx = (Math.ceil(p / 100.0 * sorted.size).toInt() - 1)
            .coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    internal fun sanitize(text: String): String {
        // Input is cut to 4096 chars before any regex runs. Header values are masked before bare
        // tokens, CR/LF become spaces so one event stays one journal line, and the result is cut
        // to MAX_LINE_CHARS.
        val bounded = text.take(4 * 1024)
        val redactedHeaders = headers.replace(bounded, "[header]")
        val redactedAuth = authToken.replace(redactedHeaders, "[authorization]")
            .replace('\r', ' ')
            .replace('\n', ' ')
        val redactedUri = uri.replace(redactedAuth, "[URI]")
        val redactedUuid = uuid.replace(redactedUri, "[UUID]")
        return secret.replace(redactedUuid, "[credential]")
            .take(MAX_LINE_CHARS)
    }

    /**
     * True for lines tagged neither Info nor Debug, and always for the config-reading line.
     */
    internal fun legacyXrayLine(line: String): Boolean =
        ("[Info]" !in line && "[Debug]" !in line) ||
            "infra/conf/serial: Reading config:" in line

    internal fun addLegacyXrayLine(
        lines: ConcurrentLinkedDeque<String>,
        line: String,
        limit: Int,
        verbose: Boolean
    ) {
        // Filtering applies only in verbose mode; then the oldest entries are dropped down to
        // limit.
        if (verbose && !legacyXrayLine(line)) return
        lines.add(line)
        while (lines.size > limit) lines.pollFirst()
    }

    /**
     * Returns null when collection is off or the port was never registered, so callers must handle
     * a missing trace.
     */
    fun beginProbe(localPort: Int, target: String): ProbeTrace? {
        if (!enabled) return null
        val scope = ports[localPort] ?: return null
        return ProbeTrace(scope, target)
    }

    class XrayRing(
        private val wave: String,
        private val singleCandidate: Boolean = false
    ) {
        data class Evidence(
            val candidate: Int?,
            val prefix: String,
            val line: String
        )

        /**
         * Ring of at most 48 evidence entries; sessions maps native session ids to candidate
         * numbers, at most 128.
         */
        private val errors = ArrayDeque<Evidence>()
        private val sessions = LinkedHashMap<String, Int>()
        private val sessionRe = Regex("""\[(\d+)\]""")
        private val tagRe = Regex("""(?:probe|cand|entry)-(\d+)""")
        private val relevant = Regex(
            """(?i)\[error\]|\[warning\]|failed|timeout|deadline exceeded|connection refused|certificate|unreachable|connection reset|closed pipe|REALITY|invalid connection|does not support TLS 1\.3"""
        )

        @Synchronized
        fun accept(raw: String) {
            val line = raw.take(4096)
            val session = sessionRe.find(line)?.groupValues?.get(1)
            var tag = tagRe.find(line)?.groupValues?.get(1)?.toIntOrNull()
            /**
             * The session-to-candidate link is learned from every line, even ones the relevance
             * filter later drops.
             */
            if (session != null && tag != null) {
                sessions[session] = tag
                // Evicts the first-inserted session; re-putting an existing key does not move it
                // to the end.
                while (sessions.size > 128) sessions.remove(sessions.keys.first())
            }
            if (!relevant.containsMatchIn(line)) return
            /**
             * With a single candidate every line is attributed to candidate 0; otherwise an
             * untagged line takes the candidate learned for its session, if any.
             */
            if (singleCandidate) {
                tag = 0
            } else if (tag == null) {
                tag = session?.let(sessions::get)
            }
            val prefix = (tag?.let { "c=$it" } ?: "shared/unattributed") +
                " nativeId=${session ?: "none"}"
            val safe = sanitize(line)
            errors.addLast(Evidence(tag, prefix, safe))
            while (errors.size > 48) errors.removeFirst()
            /**
             * Evidence is kept either way; only the journal copy skips these two messages.
             */
            if (enabled &&
                "REALITY localAddr" !in line &&
                "is deprecated and being migrated" !in line
            ) {
                event(wave, "xray-error", "$prefix $safe")
            }
        }

        /**
         * Unattributed entries (null candidate) match any requested candidate; the last three are
         * joined, each cut to its last 200 chars, and the total to 1..1024.
         */
        @Synchronized
        fun tail(candidate: Int? = null, maxChars: Int = 720): String =
            errors
                .filter { candidate == null || it.candidate == null || it.candidate == candidate }
                .takeLast(3)
                .joinToString(" | ") { "${it.prefix} ${it.line.takeLast(200)}" }
                .take(maxChars.coerceIn(1, 1024))
                .ifBlank { "no relevant sidecar errors captured" }

        /** Only errors attributed to exactly this candidate. */
        @Synchronized
        fun tailAttributed(candidate: Int, maxChars: Int = 720): String =
            errors
                .filter { it.candidate == candidate }
                .takeLast(4)
                .joinToString(" | ") { "${it.prefix} ${it.line.takeLast(200)}" }
                .take(maxChars.coerceIn(1, 1024))
                .ifBlank { "no attributed sidecar errors" }
    }

    /**
     * Names match the order list in summary and are the keys written into completedMs.
     */
    enum class Phase {
        LOCAL_CONNECT,
        SOCKS_GREETING,
        SOCKS_CONNECT_REPLY,
        TARGET_TLS,
        HTTP_WRITE,
        HTTP_STATUS
    }

    /**
     * Holds no locks, so one trace should be driven by a single thread; the clock can be replaced
     * with a fixed source.
     */
    class ProbeTrace internal constructor(
        private val scope: Scope,
        private val target: String,
        private val clockNanos: () -> Long = System::nanoTime
    ) {
        /**
         * Timing starts at construction, in LOCAL_CONNECT.
         */
        private val start = clockNanos()
        private var phaseStart = start
        private var phase = Phase.LOCAL_CONNECT
        private val completed = LinkedHashMap<Phase, Long>()
        private var socksRep: Int? = null
        private var http: Int? = null
        private var exception = "none"
        private var finished = false

        fun phase(next: Phase) {
            val now = clockNanos()
            // Closes the current phase in whole milliseconds (sub-millisecond time gives 0);
            // re-entering a phase overwrites its earlier duration.
            completed[phase] = ((now - phaseStart) / 1_000_000L).coerceAtLeast(0)
            phase = next
            phaseStart = now
        }

        fun socksReply(code: Int) {
            socksRep = code
        }

        fun httpStatus(code: Int) {
            http = code
        }

        fun failure(error: Throwable) {
            exception = error.javaClass.simpleName
        }

        fun finish(ok: Boolean, detail: String) {
            // Only the first call writes an event; later calls return immediately.
            if (finished) return
            finished = true
            val now = clockNanos()
            // Time spent in the unfinished phase is reported as phaseMs and never appears in
            // completedMs.
            val currentMs = ((now - phaseStart) / 1_000_000L).coerceAtLeast(0)
            val totalMs = ((now - start) / 1_000_000L).coerceAtLeast(0)
            val durations = completed.entries.joinToString(",") { "${it.key}=${it.value}" }
            // Counted as cancelled when the finishing thread's interrupt flag is set or detail
            // contains the cancellation word.
            val cancelled = Thread.currentThread().isInterrupted
                || detail.contains("отмен", ignoreCase = true)
            // completedMs is bracketed and detail comes last because summary relies on both when
            // reading the line back.
            event(
                scope.wave, "probe",
                "c=${scope.candidate} port=${scope.port} target=$target ok=$ok cancelled=$cancelled " +
                    "phase=$phase phaseMs=$currentMs totalMs=$totalMs completedMs=[$durations] " +
                    "socksRep=${socksRep ?: "none"} http=${http ?: "none"} " +
                    "exception=$exception detail=$detail"
            )
        }
    }
}

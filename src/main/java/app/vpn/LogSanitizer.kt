/*
 * Cleans log text for display: caps lengths, shortens long build values, drops bracketed blocks
 * that hold pipe lists and tags with the listed prefixes, and keeps at most the last 200 lines.
 * sanitizeLines splits text into lines and passes each to sanitizeEntry, which keeps a leading
 * timestamp or numeric header as is and sends the rest through sanitizeSafe to sanitizeLine.
 * Pipe-separated values are deduplicated and shortened by trimPipeList. Most public methods catch
 * any Throwable and fall back to a truncated copy of their input; sanitizeLine itself does not
 * catch.
 */
package app.vpn

internal object LogSanitizer {
    /**
     * Matches build= followed by 32 or more non-space characters; the whole value becomes an
     * ellipsis.
     */
    private val buildPattern = Regex("build=[^\\s]{32,}")
    /**
     * A closed bracket tag starting with one of the listed prefixes with at least four more
     * characters before the closing bracket.
     */
    private val apkTagPattern = Regex("\\[(?:APK|2026)[^\\]]{4,}]")
    private val apkPrefixPattern = Regex("^(?:APK|2026)[-A-Z0-9]+:\\s*")
    /**
     * An unclosed bracket tag with the same prefixes running to end of line, such as one cut by
     * the 2048-character cap.
     */
    private val apkOpenTagPattern = Regex("\\[(?:APK|2026)[^\\]]*$")
    /**
     * Removes either named tag at line end, together with anything after its closing bracket.
     */
    private val autoStopTagPattern =
            Regex("\\s*\\[(?:20260814-AUTO-WHITE-HUNT|APK-RADIO-OFF-STOP)[^\\]]*(?:\\][^\\n]*)?$")
    /**
     * Group 1 captures an MM-dd HH:mm:ss stamp that starts the line and is followed by a space.
     */
    private val timestampPattern = Regex("^(\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}) ")
    private val repeatedSpacePattern = Regex("\\s{2,}")

    /**
     * Blank input comes back unchanged; other input is cut to 2048 characters first. Bracket
     * blocks holding a pipe are removed before the prefix patterns run, and spaces are collapsed
     * and trimmed last so removals leave no double spaces.
     */
    fun sanitizeLine(line: String): String {
        if (line.isBlank()) return line
        val safeLine = if (line.length > 2048) line.substring(0, 2048) else line
        return safeLine
                .replace(buildPattern, "build=…")
                .let { summary ->
                    if (summary.length < 3 || summary.indexOf('[') < 0) return@let summary
                    val out = StringBuilder(summary.length)
                    var pos = 0
                    while (pos < summary.length) {
                        val c = summary[pos]
                        if (c == '[') {
                            var j = pos + 1
                            var bars = 0
                            // Looks at most 1024 characters past the '['; a nested '[' ends the
                            // scan early.
                            while (j < summary.length && j - pos <= 1024) {
                                val d = summary[j]
                                if (d == ']' || d == '[') break
                                if (d == '|') bars++
                                j++
                            }
                            // The block is dropped only if it closed with ']' and held a pipe, so
                            // "a [x|y] b" becomes "a b" after collapsing, while "[xy]" stays.
                            if (j < summary.length && summary[j] == ']' && bars > 0) {
                                pos = j + 1
                                continue
                            }
                        }
                        out.append(c)
                        pos++
                    }
                    out.toString()
                }
                .replace(apkTagPattern, "")
                .replace(apkOpenTagPattern, "")
                .replace(autoStopTagPattern, "")
                .replace(apkPrefixPattern, "")
                .replace(repeatedSpacePattern, " ")
                .trim()
    }

    /**
     * Keeps at most 16 distinct pipe-separated items.
     */
    fun sanitizeShort(text: String): String = try { trimPipeList(16, text) } catch (_: Throwable) { text.take(2048) }

    fun formatKeyValue(key: String, value: String): String {
        // Caps the value at 4 distinct items, e.g. a|b|c|d|e|a becomes a|b|c|d|…(+1 more).
        val safeValue = try { trimPipeList(4, value) } catch (_: Throwable) { value.take(2048) }
        return "$key=$safeValue"
    }

    fun sanitizeSafe(line: String): String = try { sanitizeLine(line) } catch (_: Throwable) { line.take(2048) }

    /**
     * Only closed bracket blocks with three or more pipes that contain "APK-" or "2026" are
     * rewritten, keeping the brackets and four items; all other text passes through.
     */
    fun redactTags(line: String): String {
        if (line.length < 3) return line
        if (line.indexOf('[') < 0) return line
        if (!line.contains('|')) return line
        return try {
            val out = StringBuilder(line.length)
            var i = 0
            while (i < line.length) {
                val ch = line[i]
                if (ch == '[') {
                    val close = line.indexOf(']', i + 1)
                    if (close > i) {
                        val inner = line.substring(i + 1, close)
                        val pipes = inner.count { it == '|' }
                        if (pipes >= 3 && (inner.contains("APK-") || inner.contains("2026"))) {
                            out.append('[')
                            out.append(try { trimPipeList(4, inner) } catch (_: Throwable) { inner.take(2048) })
                            out.append(']')
                            i = close + 1
                            continue
                        }
                    }
                }
                out.append(ch)
                i++
            }
            out.toString()
        } catch (_: Throwable) { line.take(2048) }
    }

    /**
     * Keeps the last 200 lines, skips blank lines and lines over 4096 characters, and cleans each
     * kept line on its own; a failure returns the first 25600 characters.
     */
    fun sanitizeLines(text: String): String {
        if (text.isEmpty()) return text
        return try {
            val entries = text.split('\n')
            val fromIndex = if (entries.size > 200) entries.size - 200 else 0
            val out = ArrayList<String>(entries.size - fromIndex)
            for (i in fromIndex until entries.size) {
                val entry = entries[i]
                if (entry.isNotBlank() && entry.length <= 4096) {
                    out.add(try { sanitizeEntry(entry) } catch (_: Throwable) { entry.take(2048) })
                }
            }
            out.joinToString("\n")
        } catch (_: Throwable) { text.take(25600) }
    }

    /**
     * True when text passes 98304 characters, more than 200 lines or any line over 4096
     * characters; an internal failure also counts as over the limit.
     */
    fun exceedsLimits(text: String): Boolean { return try {
        if (text.length > 98304) return true
        var lineCount = 1
        var lineStart = 0
        for (i in text.indices) {
            if (text[i] == '\n') {
                if (i - lineStart > 4096) return true
                lineCount++
                if (lineCount > 200) return true
                lineStart = i + 1
            }
        }
        // The last line has no trailing newline, so it is measured here.
        text.length - lineStart > 4096
    } catch (_: Throwable) { true } }

    /**
     * Splits on '|', trims, drops empty and repeated items keeping first order, then keeps max
     * items plus a count of the rest; text without a pipe is only trimmed.
     */
    private fun trimPipeList(max: Int, value: String): String {
        if (value.isBlank()) return value
        if (!value.contains('|')) return value.trim()
        // Long input keeps only its last 8192 characters, starting after the first pipe in them so
        // a cut item is not kept.
        val candidate = if (value.length > 8192) {
            value.takeLast(8192).let { tail ->
                val pipe = tail.indexOf('|')
                if (pipe >= 0) tail.substring(pipe + 1) else tail
            }
        } else value
        val unique = LinkedHashSet<String>()
        for (part in candidate.split('|')) {
            val p = part.trim()
            if (p.isNotEmpty()) unique.add(p)
            // Stops after 4096 distinct items, so the "more" count never exceeds that many.
            if (unique.size >= 4096) break
        }
        if (unique.isEmpty()) return value.trim()
        // A max of zero or less still keeps one item.
        val limit = max.coerceAtLeast(1)
        return if (unique.size <= limit) unique.joinToString("|")
        else unique.toList().take(limit).joinToString("|") + "|…(+${unique.size - limit} more)"
    }

    /**
     * Keeps a leading header untouched and cleans only the message after it.
     */
    private fun sanitizeEntry(entry: String): String {
        if (entry.length > 4096) return entry.take(2048)
        val match = timestampPattern.find(entry)
        if (match != null) {
            val ts = match.groupValues[1]
            return ts + " " + sanitizeSafe(entry.drop(ts.length + 1))
        }
        // Without a timestamp, a first token made only of digits, or one with two or more colons
        // whose space falls at index 10 to 20, is kept as a header.
        val spaceIdx = entry.indexOf(' ')
        if (spaceIdx > 0) {
            val head = entry.substring(0, spaceIdx)
            val firstNonDigit = head.indexOfFirst { !it.isDigit() }
            if (firstNonDigit < 0) {
                return entry.take(spaceIdx + 1) + sanitizeSafe(entry.drop(spaceIdx + 1))
            }
            val colons = head.count { it == ':' }
            if (colons >= 2 && spaceIdx in 10..20) {
                return entry.take(spaceIdx + 1) + sanitizeSafe(entry.drop(spaceIdx + 1))
            }
        }
        return sanitizeSafe(entry)
    }
}

/*
 * Maps single values to log and storage text, picking one transformation per instance by the id
 * given to the constructor; each companion constant is one preset instance used as a `(Any?) ->
 * Any?` function. The input is cast to the type its branch expects, so a value of any other type
 * throws ClassCastException. Ids 1, 9 and 22 return Unit, which fits callers that drop the result.
 * Ids 2, 12, 18, 27 and every id above 27 format a Byte as two lowercase hex digits.
 */
package app.vpn

import java.util.Locale

class LineMapper(private val arity: Int, private val mapperId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        when (mapperId) {
            // Builds one tab-separated row in the order ssid, bssid, gateway, netId, userBound,
            // with userBound written as "1" or "0".
            0 -> (p1 as HomePair).let { p -> "${p.ssid}\t${p.bssid}\t${p.gateway}\t${p.netId}\t${if (p.userBound) "1" else "0"}" }
            1 -> Unit
            // Masking with 0xFF turns the sign-extended Int back into 0..255: byte -1 becomes 255
            // and prints "ff", not "ffffffff"; byte 10 prints "0a".
            2 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
            3 -> (p1 as String).trim()
            4 -> (p1 as String).isNotEmpty()
            5 -> (p1 as String).lowercase(Locale.ROOT)
            6 -> "domain:${p1 as String}"
            7 -> (p1 as StackTraceElement).let { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
            // Cuts the string to at most 170 characters; shorter strings come back unchanged.
            8 -> (p1 as String).take(170)
            9 -> Unit
            10 -> VpnState.uriLabel(p1 as String)
            11 -> VpnState.uriLabel(p1 as String)
            12 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
            13 -> ProxyUris.buildLogLine((p1 as ProbeTarget).uri)
            14 -> (p1 as String).substringAfter('#', p1).trim()
            15 -> (p1 as String).isNotEmpty()
            16 -> (p1 as String).let { ProxyUris.parseCidr(it) }
            17 -> (p1 as Map.Entry<*, *>).let { e -> "${e.key}=${e.value}" }
            18 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
            19 -> ProxyUris.canonicalUri((p1 as CacheEntry2).uri)
            20 -> (p1 as AcvPathProbeResult2).let { r ->
                "${r.diagnosticSignal}\t${r.diagnosticEmittedAtMs}\t${r.diagnosticLatencyMs}\t${r.fingerprint}\t${r.proxyTransport.ifBlank { "?" }}"
            }
            21 -> (p1 as Map.Entry<*, *>).key as String
            22 -> Unit
            23 -> (p1 as Map.Entry<*, *>).let { e -> "${e.key}×${e.value}" }
            24 -> ProxyUris.transportKind((p1 as ProbeEndpoint).uri)
            25 -> (p1 as ProbeEndpoint).port
            26 -> (p1 as IndexedValue<*>).index
            27 -> "%02x".format((p1 as Byte).toInt() and 0xFF)
            else -> "%02x".format((p1 as Byte).toInt() and 0xFF)
        }

    companion object {
        @JvmField val HOME_PAIR_ROW = LineMapper(1, 0)
        @JvmField val STRING_SINK = LineMapper(1, 1)
        @JvmField val BYTE_HEX = LineMapper(1, 2)
        @JvmField val TRIM = LineMapper(1, 3)
        @JvmField val NOT_EMPTY = LineMapper(1, 4)
        @JvmField val LOWERCASE = LineMapper(1, 5)
        @JvmField val DOMAIN_PREFIX = LineMapper(1, 6)
        @JvmField val STACK_FRAME = LineMapper(1, 7)
        @JvmField val TRUNCATE = LineMapper(1, 8)
        @JvmField val LINE_SINK = LineMapper(1, 9)
        @JvmField val URI_LABEL = LineMapper(1, 10)
        @JvmField val SOURCE_URI_LABEL = LineMapper(1, 11)
        @JvmField val UNSIGNED_BYTE_HEX = LineMapper(1, 12)
        @JvmField val TARGET_LOG_LINE = LineMapper(1, 13)
        @JvmField val AFTER_HASH_TRIM = LineMapper(1, 14)
        @JvmField val NON_EMPTY_LINE = LineMapper(1, 15)
        @JvmField val PARSE_CIDR = LineMapper(1, 16)
        @JvmField val ENTRY_PAIR = LineMapper(1, 17)
        @JvmField val DIGEST_HEX = LineMapper(1, 18)
        @JvmField val CACHE_ENTRY_URI = LineMapper(1, 19)
        @JvmField val PROBE_RESULT_ROW = LineMapper(1, 20)
        @JvmField val ENTRY_KEY = LineMapper(1, 21)
        @JvmField val VALUE_SINK = LineMapper(1, 22)
        @JvmField val ENTRY_COUNT = LineMapper(1, 23)
        @JvmField val ENDPOINT_TRANSPORT = LineMapper(1, 24)
        @JvmField val ENDPOINT_PORT = LineMapper(1, 25)
        @JvmField val INDEX_OF = LineMapper(1, 26)
        @JvmField val HEX_BYTE = LineMapper(1, 27)
        @JvmField val RAW_BYTE_HEX = LineMapper(1, 28)
    }
}

/*
 * Holds one comparator that orders probe results, records, map entries and pairs by a single field
 * chosen by kind. Callers must pass items of the type that matches the kind, because every branch
 * casts both arguments with `as`, and a mismatch throws ClassCastException during the sort.
 */
package app.vpn

import app.vpn.ProbeResult3 as NodeInfo

// kind selects which field the two items are ordered by, and in which direction
class SortComparator(val kind: Int) : java.util.Comparator<Any?> {
    override fun compare(
        a: Any?,
        b: Any?
    ): Int {
        // Branches that pass b before a sort in descending order, and the others sort ascending.
        // compareValues places null before any non-null value.
        return when (kind) {
            // With rttMs 40 for a and 120 for b, the result is negative, so a is placed first.
            0 -> compareValues((a as ProbeSample).rttMs, (b as ProbeSample).rttMs)
            1 -> compareValues(((a as kotlin.collections.Map.Entry<*, *>).key as ChatPlatform).name, ((b as kotlin.collections.Map.Entry<*, *>).key as ChatPlatform).name)
            2 -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
            3 -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
            // Map entries are ordered so that the latest lastFailureAtMs comes first.
            4 -> compareValues(((b as kotlin.collections.Map.Entry<*, *>).value as QuarantineRecord).lastFailureAtMs, ((a as kotlin.collections.Map.Entry<*, *>).value as QuarantineRecord).lastFailureAtMs)
            5 -> compareValues(WhitelistManager.score(a as Candidate), WhitelistManager.score(b as Candidate))
            6 -> compareValues((b as HostSignature).lastSeenMs, (a as HostSignature).lastSeenMs)
            7 -> compareValues((a as Pair<*, *>).second as Int?, (b as Pair<*, *>).second as Int?)
            8 -> compareValues((a as Pair<*, *>).second as Int?, (b as Pair<*, *>).second as Int?)
            9 -> compareValues((b as Pair<*, *>).first as Long?, (a as Pair<*, *>).first as Long?)
            // Items whose transport normalizes to "cell" map to 0 and all others map to 1, so cell
            // items sort ahead. The order within each group is left as it was.
            10 -> compareValues(if (AntiblockUtils.normalizeTransport((a as FastReserveRec).transport) == "cell") 0 else 1, if (AntiblockUtils.normalizeTransport((b as FastReserveRec).transport) == "cell") 0 else 1)
            11 -> compareValues((a as FastReserveRec).latencyMs, (b as FastReserveRec).latencyMs)
            12 -> compareValues((b as ProbeRecord).lastWorking, (a as ProbeRecord).lastWorking)
            13 -> compareValues((b as ProbeRecord).lastWorking, (a as ProbeRecord).lastWorking)
            14 -> compareValues((b as ProbeRecord).lastWorking, (a as ProbeRecord).lastWorking)
            15 -> compareValues((b as ProbeRecord).lastWorking, (a as ProbeRecord).lastWorking)
            // Entries with larger Int values come first, and entries with null values sort last.
            16 -> compareValues((b as kotlin.collections.Map.Entry<*, *>).value as Int?, (a as kotlin.collections.Map.Entry<*, *>).value as Int?)
            17 -> compareValues((b as ProbeRecord).lastWorking, (a as ProbeRecord).lastWorking)
            18 -> compareValues((a as FastReserveRec).latencyMs, (b as FastReserveRec).latencyMs)
            // Each entry is ranked by the later of lastWorking and lastSeen, newest first. For
            // example, (5, 9) ranks ahead of (8, 2) because 9 is greater than 8.
            19 -> compareValues(maxOf(((b as kotlin.collections.Map.Entry<*, *>).value as ProbeRecord).lastWorking, (b.value as ProbeRecord).lastSeen), maxOf(((a as kotlin.collections.Map.Entry<*, *>).value as ProbeRecord).lastWorking, (a.value as ProbeRecord).lastSeen))
            20 -> compareValues(maxOf(((b as kotlin.collections.Map.Entry<*, *>).value as ProbeRecord).lastWorking, (b.value as ProbeRecord).lastSeen), maxOf(((a as kotlin.collections.Map.Entry<*, *>).value as ProbeRecord).lastWorking, (a.value as ProbeRecord).lastSeen))
            21 -> compareValues(maxOf(((b as kotlin.collections.Map.Entry<*, *>).value as ProbeRecord).lastWorking, (b.value as ProbeRecord).lastSeen), maxOf(((a as kotlin.collections.Map.Entry<*, *>).value as ProbeRecord).lastWorking, (a.value as ProbeRecord).lastSeen))
            // Entries with a positive bestPingMs sort ahead of those with zero or a negative
            // value. The order inside each group is left unchanged.
            22 -> compareValues(if ((a as WorkingHistoryEntry).bestPingMs > 0L) 0 else 1, if ((b as WorkingHistoryEntry).bestPingMs > 0L) 0 else 1)
            23 -> compareValues((b as ProbeRecord).lastWorking, (a as ProbeRecord).lastWorking)
            24 -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
            25 -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
            26 -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
            27 -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
            28 -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
            else -> compareValues((a as NodeInfo).tcpMs, (b as NodeInfo).tcpMs)
        }
    }
}

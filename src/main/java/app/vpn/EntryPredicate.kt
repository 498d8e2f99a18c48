/*
 * Filters probe records by how recent their last success was, measured against a `now` fixed at
 * construction. Mode 0 takes a ProbeRecord and checks `lastTcpOk`; any other mode takes a map
 * entry whose value is a ProbeRecord and checks `lastWorking`.
 */
package app.vpn

class EntryPredicate(
    private val now: Long,
    private val mode: Int,
) : (Any?) -> Boolean {
    override fun invoke(o: Any?): Boolean {
        return when (mode) {
            0 -> {
                val record = o as ProbeRecord
                // A non-positive timestamp means no recorded success, so the record is rejected
                // before any subtraction.
                if (record.lastTcpOk <= 0L) {
                    false
                } else {
                    val l = now - record.lastTcpOk
                    // The difference must be non-negative, so a timestamp later than `now` fails.
                    // Example: now=2_000_000 and lastTcpOk=1_000_000 give 1_000_000, which is in
                    // range, so the result is true.
                    l in 0L..1_200_000L
                }
            }
            else -> {
                val entry = o as Map.Entry<*, *>
                if ((entry.value as ProbeRecord).lastWorking <= 0L) {
                    false
                } else {
                    val d = (entry.value as ProbeRecord).lastWorking
                    // There is no lower bound here, so a `lastWorking` later than `now` passes.
                    now - d <= 259_200_000L
                }
            }
        }
    }
}

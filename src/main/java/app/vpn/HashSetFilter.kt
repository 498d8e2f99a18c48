/*
 * Tests membership in a fixed string set, used as a predicate. Mode 1 looks up the argument string
 * as is; every other mode first normalizes a Candidate's URI through VpnState.
 */
package app.vpn

class HashSetFilter(
    private val set: HashSet<String>,
    private val mode: Int,
) : (Any?) -> Boolean {
    override fun invoke(o: Any?): Boolean {
        return when (mode) {
            // Modes 0 and else behave the same. The set must hold normalized URIs for these
            // lookups to match.
            0 -> set.contains(VpnState.normalizeUri((o as Candidate).uri))
            1 -> set.contains(o as String)
            else -> set.contains(VpnState.normalizeUri((o as Candidate).uri))
        }
    }
}

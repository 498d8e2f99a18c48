/*
 * Groups the primary value of each PortPair under its secondary value, exposing the keys and their
 * sets as parallel arrays in first-seen key order.
 */
package app.vpn

internal class NetworkGroups(nets: List<PortPair>) {
    val groupKeys: IntArray
    val groupSets: Array<HashSet<Int>>

    init {
        val m = LinkedHashMap<Int, HashSet<Int>>()
        for (p in nets) {
            m.getOrPut(p.secondary) { HashSet() }.add(p.primary)
        }
        groupKeys = m.keys.toIntArray()
        val keys = groupKeys
        // groupSets[i] belongs to groupKeys[i]; each key came from the map, so the empty-set
        // fallback is not reached.
        groupSets = Array(keys.size) { m[keys[it]] ?: HashSet() }
    }
}

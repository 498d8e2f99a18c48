package app.sort

/**
 * Picker order for (label, package) pairs: [inner] decides first (selected apps ahead), ties go by
 * label (mode 13) or by package (mode 14).
 */
class EntryComparator(private val mode: Int, private val inner: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val first = inner.compare(a, b)
        if (first != 0) return first
        val x = a as Pair<*, *>
        val y = b as Pair<*, *>
        return if (mode == 13) String.CASE_INSENSITIVE_ORDER.compare(x.first.toString(), y.first.toString())
        else compareValues(x.second as String?, y.second as String?)
    }
}

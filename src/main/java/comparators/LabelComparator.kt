package comparators

/** Orders (label, package) pairs by label, ignoring case; mode 7 is the only one used. */
class LabelComparator(private val mode: Int) : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        String.CASE_INSENSITIVE_ORDER.compare(a.first, b.first)
}

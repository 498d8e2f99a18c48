/*
 * Orders two values by each selector in turn; the first non-zero compareValues result wins, with
 * null below non-null, and 0 otherwise.
 */
package app.sort

class SelectorComparator(
    val selectors: Array<out Function1<Any?, Comparable<*>?>>,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        for (selector in selectors) {
            val v1 = selector.invoke(a)
            val v2 = selector.invoke(b)
            val result = compareValues(v1, v2)
            if (result != 0) return result
        }
        return 0
    }
}

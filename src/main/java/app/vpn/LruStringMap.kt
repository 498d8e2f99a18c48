/*
 * A string-to-string LinkedHashMap that evicts its eldest entry whenever an insertion pushes it
 * past its size cap.
 */
package app.vpn

/** LinkedHashMap<String, String> с лимитом: variant 0 — 8 записей, иначе 8192. */
class LruStringMap(
    initialCapacity: Int,
    loadFactor: Float,
    accessOrder: Boolean,
    private val variant: Int,
) : LinkedHashMap<String, String>(initialCapacity, loadFactor, accessOrder) {

    /**
     * Caps at 8 entries for variant 0 and 8192 otherwise; eldest means least recently accessed
     * when accessOrder is true.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
        return if (variant == 0) size > 8 else size > 8192
    }
}

/*
 * Pairs a nullable preset with a path, a modified value and a length, all four printed by
 * toString.
 */
package app.vpn

data class CachedPreset(
    val path: String,
    val modified: Long,
    val length: Long,
    val preset: Preset?
) {
    override fun toString(): String =
        "CachedPreset(path=$path, modified=$modified, length=$length, preset=$preset)"
}

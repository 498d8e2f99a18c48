/*
 * Immutable probe outcome holding the ok and skipped flags, error text and ms value, printed
 * compactly.
 */
package app.vpn

internal data class ProbeResult2(
    val ok: Boolean,
    val err: String,
    val ms: Long,
    val skipped: Boolean
) {
    override fun toString(): String =
        "Probe(ok=$ok, err=$err, ms=$ms, skipped=$skipped)"
}

/*
 * Immutable pair of header and body text, compared by both fields.
 */
package app.vpn

internal data class RuntimeRingReport(
    val header: String,
    val body: String,
)

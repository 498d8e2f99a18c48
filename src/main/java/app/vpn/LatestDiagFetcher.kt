/*
 * Posts the stored payload through DiagnosticReport.postDiagnostic to a fixed admin path and
 * endpoint with the given timeout, and returns its result unchanged.
 */
package app.vpn

class LatestDiagFetcher(
    private val payload: ByteArray,
    private val timeoutMs: Long,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return DiagnosticReport.postDiagnostic(
            payload,
            "/api/admin/latest-diag",
            "https://diag.example:8443/latest-android-diag.txt",
            timeoutMs,
            false
        )
    }
}

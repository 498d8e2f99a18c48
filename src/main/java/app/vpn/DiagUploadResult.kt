/*
 * Immutable result record holding a success flag, message and reason; report and mirror default to
 * empty.
 */
package app.vpn

internal data class DiagUploadResult(
    val ok: Boolean,
    val message: String,
    val report: String = "",
    val reason: String,
    val mirror: String = ""
)

/*
 * Result of an upload: success flag, numeric code and message text.
 */
package app.vpn

data class UploadOutcome(val ok: Boolean, val code: Int, val message: String)

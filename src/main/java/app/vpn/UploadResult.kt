package app.vpn

/** Outcome of an Object Storage upload: HTTP code (-1 without one), message, object key. */
data class UploadResult(val code: Int, val message: String, val key: String = "", val ok: Boolean = false)

/** Progress lines of an upload. */
typealias GroupingMapper = (String) -> Unit

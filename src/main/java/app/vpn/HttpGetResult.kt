package app.vpn

/**
 * Holds a GET response body, an optional lastModified string and optional raw bytes.
 */
data class HttpGetResult(
    val body: String,
    val lastModified: String?,
    val rawBytes: ByteArray?,
)

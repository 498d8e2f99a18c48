package app.vpn

/**
 * Defaults stand for unknown values: an empty date, a length of -1 and no error.
 */
data class UpdateInfo(
    val available: Boolean,
    val remoteDateFormatted: String = "",
    val remoteContentLength: Long = -1L,
    val error: String? = null
)

package app.vpn

/**
 * Defaults stand for unknown values: an empty date, a length of -1 and no error.
 */
data class UpdateInfo(
    val available: Boolean,
    val remoteDateFormatted: String = "",
    val remoteContentLength: Long = -1L,
    val error: String? = null
) {
    /** The site check's form: bits 2, 4 and 8 of [defaults] leave the date, length and error at their defaults. */
    constructor(defaults: Int, length: Long, date: String?, error: String?, available: Boolean) : this(
        available, if (defaults and 2 != 0) "" else date.orEmpty(), if (defaults and 4 != 0) -1L else length,
        if (defaults and 8 != 0) null else error,
    )
}

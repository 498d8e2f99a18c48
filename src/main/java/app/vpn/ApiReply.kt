package app.vpn

internal data class ApiReply(val code: Int? = null, val error: String? = null) {
    /**
     * Only codes from 100 to 599 count, and null is invalid.
     */
    fun isValidCode(): Boolean = code != null && code in 100..599

    override fun toString(): String = "Reply(code=$code, error=$error)"
}

/** A route's fetch result, as the probe session names it. */
internal typealias FetchOutcome = ApiReply

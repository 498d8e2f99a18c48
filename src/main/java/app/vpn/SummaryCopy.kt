/*
 * Holds a summary together with its detail text, printed under the label Copy.
 */
package app.vpn

data class SummaryCopy(val summary: String, val details: String) {
    /**
     * This returns a new instance with the same summary; the receiver is left unchanged.
     */
    fun withDetails(details: String): SummaryCopy = copy(details = details)

    override fun toString(): String = "Copy(summary=$summary, details=$details)"
}

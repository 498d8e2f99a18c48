/*
 * Records probe counts against a required threshold. isSatisfied and passed are true once
 * successes reach required, as with 2 successes out of 3 when 2 are required, and ok, attempts and
 * summary alias stored fields.
 */
package app.vpn

data class ProbeSummary2(
    val successes: Int,
    val completed: Int,
    val total: Int,
    val required: Int,
    val detail: String
) {
    val isSatisfied: Boolean get() = successes >= required
    val ok get() = successes
    val attempts get() = completed
    val summary get() = detail
    fun passed() = isSatisfied
    override fun toString(): String =
        "ProbeSummary(successes=$successes, completed=$completed, total=$total, required=$required, detail=$detail)"
}

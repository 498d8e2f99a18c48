/*
 * Immutable result of one probe run: three optional replies, an outcome, a state string and an
 * elapsed time.
 */
package app.vpn

internal data class ProbeResult4(
    val api: ApiReply?,
    val ru: ApiReply?,
    val foreign: ApiReply?,
    val status: TaskOutcome,
    val foreignState: String,
    val foreignElapsedMs: Long,
) {
    /**
     * Prints under the label "Result" rather than the class name.
     */
    override fun toString(): String =
        "Result(api=$api, ru=$ru, foreign=$foreign, status=$status, foreignState=$foreignState, " +
            "foreignElapsedMs=$foreignElapsedMs)"
}

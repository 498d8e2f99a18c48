/*
 * Pairs a status string with an optional value that defaults to null.
 */
package app.vpn

data class Result(
    val status: String,
    val value: Any? = null,
)

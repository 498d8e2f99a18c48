/*
 * Holds one provider's raw result: IP, round-trip milliseconds and answers.
 */
package app.vpn

data class RawHit(
    val providerId: String,
    val ip: String,
    val rttMs: Long,
    val answers: List<String>
)

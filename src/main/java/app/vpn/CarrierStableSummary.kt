/*
 * Carrier stability check result; stable and summary just alias passed and detail.
 */
package app.vpn

data class CarrierStableSummary(
    val passed: Boolean,
    val wavesRun: Int,
    val consecutiveCompleteZeroWaves: Int,
    val detail: String
) {
    val stable get() = passed
    val summary get() = detail
}

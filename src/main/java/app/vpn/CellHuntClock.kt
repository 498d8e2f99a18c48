/*
 * Immutable value bundling a generation count, a network key and a start time in milliseconds.
 */
package app.vpn

internal data class CellHuntClock(
    val generation: Int,
    val networkKey: String,
    val startedElapsedMs: Long
)

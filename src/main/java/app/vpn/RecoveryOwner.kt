/*
 * Identifies a recovery run by generation, start time, network key and target exit URI. Equality
 * is the data-class one over all four fields; the hand-written hashCode also uses all four, so
 * equal owners still hash alike.
 */
package app.vpn

data class RecoveryOwner(
    val generation: Int,
    val startedElapsedMs: Long,
    val networkKey: String,
    val targetExitUri: String,
) {
    // Hash order follows the displayed field order, not the constructor order.
    override fun hashCode(): Int {
        var result = generation.hashCode()
        result = result * 31 + networkKey.hashCode()
        result = result * 31 + targetExitUri.hashCode()
        return result * 31 + startedElapsedMs.hashCode()
    }

    override fun toString(): String {
        return "BackgroundRecoveryOwner(generation=$generation, networkKey=$networkKey, " +
            "targetExitUri=$targetExitUri, startedElapsedMs=$startedElapsedMs)"
    }
}

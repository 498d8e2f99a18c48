/*
 * Immutable group choice with local, per-app and safe-direct flags.
 */
package app.vpn

data class SelectedGroup(
    val group: ChatPlatform,
    val localSupported: Boolean,
    val preferLocal: Boolean,
    val telegramNovps: Boolean,
    val discordNovps: Boolean,
    val youtubeNovps: Boolean,
    val forceSafeDirect: Boolean,
) {
    /**
     * Only an alias that returns group.
     */
    val platform get() = group
}

/*
 * The chosen route lane with its reason; toString prints the class name as RouteDecision.
 */
package app.vpn

data class RouteDecision2(
    val tier: RouteLane,
    val reason: String,
    val allowWhitelistHunt: Boolean
) {
    override fun toString(): String {
        return "RouteDecision(tier=$tier, reason=$reason, allowWhitelistHunt=$allowWhitelistHunt)"
    }
}

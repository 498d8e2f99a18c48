package app.route

import app.vpn.Attempt
import app.vpn.CapturedNetworkScope
import app.vpn.RouteHint

/** Picks the route of a download attempt from the hint the last good check left. */
class NetworkAttemptSelector(private val kind: Int) {
    /**
     * The remembered URL and route while they belong to this network, are still one of [mirrors]
     * and are at most 30 minutes old; otherwise null, and the attempt takes the mirror rotation.
     */
    fun select(mirrors: List<String>, hint: RouteHint?, scope: CapturedNetworkScope, now: Long): Attempt? =
        hint?.takeIf { it.scope == scope && it.attempt.url in mirrors && now - it.checkedAtElapsed <= 1_800_000L }?.attempt
}

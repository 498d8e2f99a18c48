/*
 * Records which route owner failed, when it completed, and why.
 */
package app.vpn

data class Failure(val owner: RouteOwner, val completedElapsedMs: Long, val detail: String)

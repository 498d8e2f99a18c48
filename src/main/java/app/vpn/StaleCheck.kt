/*
 * Returns true as soon as one of these holds, checked in order and stopping at the first: the
 * thread is interrupted, inner returns true, or the auto-pick generation changed. It is also true
 * when shouldAutoRoute is false, when the route generation or session changed, when a transition
 * is running, or when the network key differs from the expected host and tag.
 */
package app.vpn

import android.content.Context

class StaleCheck(
    private val inner: () -> Boolean,
    private val generation: Long,
    private val context: Context,
    private val expectedVersion: Int,
    private val expectedSession: Int,
    private val expectedHost: String,
    private val expectedTag: String
) : () -> Boolean {
    override fun invoke(): Boolean {
        return if (Thread.currentThread().isInterrupted || inner() || AuthHelper.autoPickGeneration.get() != generation) true
               else if (!AuthHelper.shouldAutoRoute(context)) true
               else {
                   if (VpnState.routeGeneration.get() != expectedVersion || VpnState.isTransitioning() || VpnState.sessionId.get() != expectedSession) true
                   else {
                       AuthHelper.currentNetworkKey(context) != Pair(expectedHost, expectedTag)
                   }
               }
    }
}

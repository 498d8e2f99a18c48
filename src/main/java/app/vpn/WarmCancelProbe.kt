/*
 * Callable cancellation check: each invoke asks PrewarmController whether this session's warm-up
 * was cancelled; any kind other than 0 uses the silent-prewarm check.
 */
package app.vpn

import android.content.Context

// kind 0: reserve warm, 1: silent prewarm
class WarmCancelProbe(
    private val sessionId: Long,
    private val owner: WarmProofOwner,
    private val context: Context,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> PrewarmController.isReserveWarmCancelled(sessionId, owner, context)
            else -> PrewarmController.isSilentPrewarmCancelled(sessionId, owner, context)
        }
    }
}

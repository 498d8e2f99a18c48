/*
 * Runs the queued action only while the token's AtomicLong still equals the value captured at
 * construction. When the action returns true, it calls nowProvider. Short-circuiting means the
 * action is never invoked once the token has changed.
 */
package app.vpn

import app.crypto.CipherPair
import java.util.concurrent.atomic.AtomicLong

internal class StaleGuardTask(
    private val chatRepository: CipherPair,
    private val  messageHistory: Long,
    private val queuedAction: Function0<Boolean>,
    private val nowProvider: Function0<Unit>
) : Runnable {
    override fun run() {
        if ((chatRepository.token as AtomicLong).get() == messageHistory && queuedAction.invoke()) {
            nowProvider.invoke()
        }
    }
}

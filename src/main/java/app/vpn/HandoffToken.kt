package app.vpn

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** A network the engine offers to keep serving across a change of the physical network. */
data class HandoffCandidate(val networkKey: String, val networkType: String, val epoch: Int, val deadlineMs: Long)

/** An engine-change handoff awaiting the service's ACK: consumed once, valid for one epoch until the deadline. */
class HandoffToken(val epoch: Int, val deadlineMs: Long, val candidate: HandoffCandidate?) {
    val consumed = AtomicBoolean(false)
    val cancelled = AtomicInteger(0)
}

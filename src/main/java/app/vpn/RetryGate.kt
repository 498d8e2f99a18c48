/*
 * Boolean gate that opens when the wrapped check passes or the attempts map holds at least
 * maxAttempts entries; otherwise it needs a recorded failure time and, unless noCooldown is set,
 * the VpnPolicy cooldown elapsed since it.
 */
package app.vpn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class RetryGate(
    private val primary: () -> Boolean,
    private val attempts: ConcurrentHashMap<String, *>,
    private val maxAttempts: Int,
    private val lastFailureMs: AtomicLong,
    private val noCooldown: Boolean
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (primary.invoke()) return true
        if (attempts.size >= maxAttempts) return true
        val failedAt = lastFailureMs.get()
        // A zero or negative timestamp means no failure has been recorded, so the gate stays shut.
        if (failedAt <= 0L) return false
        val cooldown = if (noCooldown) 0L else VpnPolicy.retryCooldownMs()
        // Without a cooldown the gate opens as soon as a failure has been recorded.
        return cooldown <= 0L || System.currentTimeMillis() - failedAt >= cooldown
    }
}

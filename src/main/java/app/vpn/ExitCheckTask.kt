package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.VlessEngine
import java.util.concurrent.Callable

class ExitCheckTask(
    private val shouldCancel: () -> Boolean,
    private val candidate: Candidate,
    private val ctx: Context,
    private val exitUri: String,
    private val limit: Int,
    private val checkOnlyPort: Int,
    private val identity: Int,
    private val onCompleted: (Candidate, Long) -> Unit
) : Callable<Pair<Candidate, Long>> {
    override fun call(): Pair<Candidate, Long> {
        // If cancelled before starting, the candidate is not checked at all.
        if (shouldCancel() || Thread.currentThread().isInterrupted) return candidate to -1L
        val uri = candidate.uri
        // The entry in front of the exit, checked on the pass's port for this candidate; -1 when the
        // chain does not carry (the TV cannot raise the second core the check needs).
        val exitMs = VlessEngine.testChain(ctx, uri, exitUri, limit + checkOnlyPort, identity)
        // The callback is skipped when cancellation arrived during the check.
        if (!shouldCancel() && !Thread.currentThread().isInterrupted) {
            onCompleted(candidate, exitMs)
        }
        return candidate to exitMs
    }
}

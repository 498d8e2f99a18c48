package app.vpn

import android.content.Context
import java.util.concurrent.Callable

class ExitCheckTask(
    private val shouldCancel: () -> Boolean,
    private val candidate: Candidate,
    private val ctx: Context,
    private val exitUri: String,
    limit: Int,
    checkOnlyPort: Int,
    identity: Int,
    private val onCompleted: (Candidate, Long) -> Unit
) : Callable<Pair<Candidate, Long>> {
    override fun call(): Pair<Candidate, Long> {
        // If cancelled before starting, the candidate is not applied at all.
        if (shouldCancel() || Thread.currentThread().isInterrupted) return candidate to -1L
        val uri = candidate.uri
        ExitChecker.applyCandidate(ctx, uri, exitUri)
        // The callback is skipped when cancellation arrived during the apply; the returned time is
        // -1 either way.
        if (!shouldCancel() && !Thread.currentThread().isInterrupted) {
            onCompleted(candidate, -1L)
        }
        return candidate to (-1L)
    }
}

/*
 * Opens one connection for a request on a worker thread and keeps it in a shared warm pool while
 * it is still wanted. The pipe is matched to its candidate through closeReason and stored. It is
 * pooled only after a second currency check under poolLock, and every rejected pipe is closed.
 */
package app.vpn

import java.util.concurrent.CountDownLatch

internal class ProbeTask(
    private val request: NetworkScope,
    private val source: StickyKey,
    private val candidates: ArrayList<RouteCandidate>,
    private val deadline: Long,
    private val slot: Int,
    private val done: CountDownLatch,
) : () -> Unit {
    override fun invoke() {
        try {
            val pipe = connect(request, source, candidates, deadline)
            val candidate = pipe?.let { current -> candidates.firstOrNull { it.candidateId == current.closeReason } }
            if (pipe == null || candidate == null) { pipe?.closeSocket(); return }
            // The request may have expired or been replaced while connecting; such a pipe is
            // closed instead of stored.
            if (!isCurrent(deadline) || currentKey != request.key) { pipe.closeSocket(); return }
            store(request, slot, serviceWork = false, candidate, pipe, logged = true)
            // В пул попадает только открытое соединение актуального запроса, пока пул не заполнен.
            val retained = synchronized(poolLock) {
                // Rechecked under the lock because currency and pool size can change after store;
                // the pool holds at most six entries.
                if (
                    isCurrent(deadline) &&
                    currentKey == request.key &&
                    pool.size < 6 &&
                    pipe.isOpen() &&
                    !pipe.closed.get()
                ) {
                    pool.addLast(WarmEntry(request.key, slot, media = false, candidate, pipe, System.currentTimeMillis()))
                    true
                } else {
                    false
                }
            }
            if (!retained) pipe.closeSocket()
        } finally {
            // Placed in finally so that a thread waiting on done is released even when connect or
            // store throws.
            done.countDown()
        }
    }
}

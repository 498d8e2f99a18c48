/*
 * Holds the shared state of one URL fetch owned by a ProbeSession, so its volatile fields and
 * atomic connection reference can be read across threads.
 */
package app.vpn

import java.net.HttpURLConnection
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicReference

internal class UrlFetchJob(
    val owner: ProbeSession,
    val url: String,
) {
    @Volatile var bytesDone: Long = 0L
    @Volatile var totalBytes: Long = 0L
    @Volatile var outcome: ApiReply? = null
    val resultRef = AtomicReference<HttpURLConnection?>(null)
    @Volatile var state: String = "queued"
    @Suppress("UNCHECKED_CAST")
    val future: FutureTask<FetchOutcome> = FutureTask(ProbeTask2(1, this) as Callable<FetchOutcome>)
}

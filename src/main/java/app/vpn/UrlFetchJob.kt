package app.vpn

import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicReference

class UrlFetchJob(
    val owner: ProbeSession,
    val url: String,
) {
    @Volatile var bytesDone: Long = 0L
    @Volatile var totalBytes: Long = 0L
    @Volatile var outcome: ApiReply? = null
    val resultRef = AtomicReference<ApiReply?>(null)
    @Volatile var state: String = "queued"
    /**
     * A FutureTask does not start when it is built; something must run future later.
     */
    val future: FutureTask<Unit> = FutureTask<Unit>(ProbeTask2(1, this))
}

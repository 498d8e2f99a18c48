package app.vpn

import java.util.concurrent.atomic.AtomicInteger

/** The WARP retry thread; a new generation tells a running one to give up. */
object WarpRetryWorker {
    @JvmField val generation = AtomicInteger(0)
    @Volatile @JvmField var thread: Thread? = null
}

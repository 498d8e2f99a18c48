/*
 * Runs one PrewarmController start and then always clears startPending. It resets startWorker to
 * null only if it still holds this thread. The compareAndSet loop retries when another thread
 * changes the value between the read and the swap.
 */
package app.vpn

import android.content.Context

class StartTask(
    private val uid: Int,
    private val context: Context,
    private val netKey: String,
    private val laneTag: String,
) : Runnable {
    override fun run() {
        val executingThread = Thread.currentThread()
        try {
            PrewarmController.runStart(uid, context, netKey, laneTag)
        } finally {
            PrewarmController.startPending.set(false)
            while (true) {
                val currentWorker = PrewarmController.startWorker.get()
                if (currentWorker !== executingThread) {
                    return
                }
                if (PrewarmController.startWorker.compareAndSet(executingThread, null)) {
                    return
                }
            }
        }
    }
}

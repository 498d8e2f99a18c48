package app.vpn

import android.content.Context

class NetworkSetupTask(
    private val context: Context,
    private val mode: Int,
    private val netKey: String,
    private val expectCellular: Boolean,
    private val ignoreCleanHistory: Boolean
) : Runnable {
    override fun run() {
        try {
            VpnState.runNetworkSetup(context, mode, netKey, expectCellular, ignoreCleanHistory)
        } finally {
            // Cleared in finally so a failed setup still lets the next one start.
            VpnState.inFlight.set(false)
            val me = Thread.currentThread()
            // Exits once this thread clears its own slot or another thread owns it; a newer runner
            // is never cleared.
            while (!VpnState.runnerThread.compareAndSet(me, null) && VpnState.runnerThread.get() === me) {
                // A completed worker can only clear its own generation. Never clear a newer owner.
            }
        }
    }
}

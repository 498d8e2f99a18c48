package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/** Starts the readiness probe again after a failure reported for a stale route epoch. */
class RetryTask(
    private val service: AntiblockVpnService,
    private val generation: Int,
    private val reason: String,
    private val origin: String,
    private val delayMs: Int,
    private val attempt: Int,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (!service.isCurrentGeneration(generation) || AntiblockVpnService.tunnelRunning) return
        if (AntiblockState.isUserStopped(service)) return
        service.log("Retry after stale failure ($reason, attempt $attempt)")
        service.startReadinessProbe(origin, false)
    }
}

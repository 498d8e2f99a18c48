package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * The service's repeating ticks while the tunnel runs: 0 every 15 s, 1 every 30 s, 2 every 60 s
 * and 3, the whitelist prefetch, every 15 min. Each run reposts itself only while the tunnel is
 * up, so the loop ends with it.
 */
class PeriodicTask(private val service: AntiblockVpnService, private val kind: Int) : Runnable {
    override fun run() {
        if (!AntiblockVpnService.tunnelRunning) return
        val periodMs = when (kind) {
            0 -> 15000L
            1 -> 30000L
            2 -> {
                AntiblockVpnService.postEngineCheck(service, "network tick")
                60000L
            }
            else -> {
                try {
                    service.schedulePrefetch()
                } catch (_: Exception) {
                }
                900000L
            }
        }
        service.mainHandler.postDelayed(this, periodMs)
    }
}

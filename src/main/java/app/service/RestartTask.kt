package app.service

import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Restarts the route of the running service when generation [gen] is still current; mode 2
 * follows a failed RU-rules reload, so the core comes back with the rules as saved.
 */
class RestartTask(
    private val service: AntiblockVpnService,
    private val gen: Int,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (!AntiblockVpnService.tunnelRunning || !service.isCurrentGeneration(gen)) return
        AntiblockVpnService.requestFullRestart(service, if (mode == 2) "ru rules reload" else "restart", service.routeEpoch)
    }
}

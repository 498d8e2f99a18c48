package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/** Work that waits for the first running tunnel. */
object StartupTasks {
    /**
     * A running tunnel ends the user's stop and the crash guard's connect attempt, and starts the
     * NoVPS pack sync (over the physical network, at most once in its interval).
     */
    fun onVpnRunning(service: AntiblockVpnService) {
        service.setUserStopped(false)
        NovpsRemotePack.triggerSync(service, "vpn-running", false)
    }
}

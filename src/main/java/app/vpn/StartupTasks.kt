package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/** Work that waits for the first running tunnel. */
object StartupTasks {
    /** A running tunnel ends the user's stop and the crash guard's connect attempt. */
    fun onVpnRunning(service: AntiblockVpnService) {
        service.setUserStopped(false)
    }
}

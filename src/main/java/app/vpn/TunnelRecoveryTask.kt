package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.RecoveryState
import kotlin.jvm.internal.Ref

/**
 * The last step of a recovery pass, on the main thread: the TUN is built again for the route
 * epoch the pass ended on, and the recovery finishes with whether the tunnel is up on it.
 */
internal class TunnelRecoveryTask(
    private val service: AntiblockVpnService,
    private val generation: Int,
    private val request: Ref.ObjectRef<Any?>,
    private val epoch: Ref.IntRef,
    private val kind: AntiblockVpnService.RecoveryKind,
    private val reason: String
) : Runnable {
    override fun run() {
        var ok = false
        try {
            service.restartTunnel(generation, epoch.element)
            ok = AntiblockVpnService.tunnelRunning && service.tunDescriptor != null && VpnState.isEpochLive(epoch.element)
            service.log("Recovery TUN ${if (ok) "up" else "not up"}: kind=$kind epoch=${epoch.element} reason=$reason")
        } finally {
            service.onRecoveryDone(request.element as RecoveryState, ok)
        }
    }
}

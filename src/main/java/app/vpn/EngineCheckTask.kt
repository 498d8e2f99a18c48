package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Rechecks the Telegram LAN alias of the running TUN: when the network no longer matches the TUN,
 * a TUN rebind is requested, unless a recovery of this generation is already queued or running.
 */
class EngineCheckTask(
    private val service: AntiblockVpnService,
    private val generation: Int,
    private val afterRecovery: Boolean,
    private val origin: String,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (!service.isCurrentGeneration(generation) || !AntiblockVpnService.tunnelRunning) return
        if (service.tunDescriptor == null) return
        val wanted = try {
            NetworkTools.useTelegramLanAlias(service)
        } catch (e: Exception) {
            service.logError("Telegram LAN alias recheck", e)
            return
        }
        val recoveryPending = synchronized(service.stateLock) {
            service.pendingRecovery?.generation == generation || service.activeRecovery?.generation == generation
        }
        val current = AntiblockVpnService.tgLanAliasActive
        if (wanted != current && !recoveryPending) {
            service.log("Telegram LAN alias $current\u2192$wanted ($origin) [APK-TG-LAN-ALIAS-CELL-V2]")
            AntiblockVpnService.requestTunRebind(service, "telegram-lan-alias $current\u2192$wanted $origin")
        } else if (wanted != current) {
            service.log("Telegram LAN alias recheck deferred until recovery completes ($origin) [APK-TG-ALIAS-RECOVERY-COALESCE-V1]")
        }
    }
}

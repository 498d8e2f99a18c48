package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.RuDirectDomains

/**
 * Steps of a lane reload: kind 0 tells whether the service is still the running one of [gen];
 * kind 1 reloads the RU direct domains, which the core takes through a full restart.
 */
class LaneReloadStep(
    private val service: AntiblockVpnService,
    private val gen: Int,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        if (kind == 0) {
            return AntiblockVpnService.tunnelRunning && AntiblockVpnService.instance === service &&
                service.isCurrentGeneration(gen)
        }
        VpnState.ruDomains = RuDirectDomains.load(service)
        service.log("RU_RULES_RELOAD epoch=${VpnState.routeEpoch.get()} [APK-RU-RULES-LIVE-V1]")
        AntiblockVpnService.requestFullRestart(service, "ru rules reload", service.routeEpoch)
        return Unit
    }
}

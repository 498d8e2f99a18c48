/*
 * Holds three small service jobs behind one function value; target and gen are read differently
 * per kind. For kinds 0 and 1 they are the service instance and a captured route generation. For
 * the remaining kind they are a Socket and a port number.
 */
package app.vpn

import app.service.RestartTask
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Задачи VPN-сервиса; [kind] выбирает вариант:
 *
 * 0 — жив ли сервис: запущен, текущий экземпляр совпадает с этим и поколение
 * маршрута равно [gen].
 *
 * 1 — перезагрузка RU-правил. При неудаче — запись в лог, уведомление (если сервис
 * всё ещё в том же поколении) и постановка [RestartTask] в главный поток.
 *
 * 2 — подключение сокета к локальному порту [gen].
 */
class ProbeTask4(
    private val target: Any,
    private val gen: Int,
    private val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        // Returns a Boolean that is true only if this target is still the live instance and its
        // routeGeneration has not moved since gen was captured.
        0 -> AntiblockVpnService.isRunning && AntiblockVpnService.instance === target &&
            (target as AntiblockVpnService).routeGeneration.get() == gen
        1 -> {
            val svc = target as AntiblockVpnService
            val appContext = svc.applicationContext
            var applied = false
            // Locking on VpnState keeps the reload and the domain swap together against other code
            // synchronized on it. reloadsInFlight is raised for the duration and lowered in
            // finally, even if loading throws.
            synchronized(VpnState) {
                VpnState.reloadsInFlight.incrementAndGet()
                try {
                    if (VpnState.ruRulesActive && VpnState.ruRulesLoaded) {
                        val newState = AntiblockUtils.loadRuleSet(appContext, VpnState.ruNovpnMode)
                        // The loaded list is accepted only if its enabled flag matches ruNovpnMode
                        // and, when enabled, its domains equal the current ones. Otherwise applied
                        // stays false.
                        val sameMode = newState.enabled == VpnState.ruNovpnMode
                        val sameList = !newState.enabled || newState.domains == VpnState.domains
                        if (sameMode && sameList) {
                            VpnState.domains = newState.domains.toList()
                            applied = true
                        }
                    }
                } finally {
                    VpnState.reloadsInFlight.decrementAndGet()
                }
            }
            svc.log("RU_RULES_RELOAD ok=$applied epoch=${VpnState.epoch.get()} [APK-RU-RULES-LIVE-V1]")
            // The error notice appears only while the service still runs the same route generation
            // and RU rules are not active, so a stale task stays silent.
            if (!applied &&
                AntiblockVpnService.isRunning &&
                svc.routeGeneration.get() == gen &&
                !VpnState.ruRulesActive
            ) {
                RouteManager.notifyError(svc.applicationContext, "RU rules reload failed")
            }
            // Any unapplied reload, stale or not, posts a RestartTask built from the service, gen
            // and 2 to the main thread.
            if (!applied) svc.mainHandler.post(RestartTask(svc, gen, 2))
            Unit
        }
        else -> {
            val s = target as Socket
            // Here gen is a TCP port on the loopback address. The connect waits at most 4,000 ms
            // and throws on timeout or refusal.
            s.connect(
                InetSocketAddress(
                    InetAddress.getByName("127.0.0.1"),
                    gen,
                ),
                4_000,
            )
            Unit
        }
    }
}

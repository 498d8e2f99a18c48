/*
 * Runs one recovery attempt for the VPN service as a Runnable whose step field chooses the work.
 * Step 0 reads the RecoveryState held in request and tears down the bridge and tun descriptor. For
 * a full restart it then re-resolves the route, waits for the local SOCKS listener, and finally
 * posts a TunnelRecoveryTask to the main handler. Between stages it rechecks the service
 * generation and route liveness. A stale generation posts one of steps 1 to 6, each reporting
 * failure through onRecoveryDone, while an error in a current generation posts a RecoveryRunnable.
 * Any other step logs a diagnostics snapshot.
 */
package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.RecoveryState
import com.zalrotec.freeze.remote.TunBridge
import com.zalrotec.freeze.remote.VpnUsageStats
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

internal class RecoveryTask2(
    private val vpn: AntiblockVpnService,
    private val request: Ref.ObjectRef<Any?>,
    private val step: Int
) : Runnable {
    /**
     * Builds the step 0 task, taking the same arguments in the other order.
     */
    constructor(request: Ref.ObjectRef<Any?>, vpn: AntiblockVpnService) : this(vpn, request, step = 0)
    override fun run() {
        when (step) {
            0 -> {
                val vpn = vpn
                val request = request
                // request must hold a RecoveryState here; this cast sits before the try, so a
                // wrong type throws out of run.
                val recovery = request.element as RecoveryState
                val kind = recovery.kind
                val reason = recovery.reason
                val generation = recovery.generation

                // The epoch is kept in a Ref.IntRef so that a route id replaced during a full
                // restart reaches whichever task is posted later.
                val epoch = Ref.IntRef()
                epoch.element = recovery.routeId

                try {
                    // Aborts before touching any state if the tunnel is down, the generation is
                    // stale or the route is unusable. For a tun rebind only, it also aborts if the
                    // route is not live. In each case step 1 reports the failure.
                    if (!AntiblockVpnService.tunnelUp || !vpn.isCurrentGeneration(generation) || !VpnState.isRouteUsable(epoch.element)
                        || (kind == AntiblockVpnService.RecoveryKind.TUN_REBIND && !AntiblockVpnService.isRouteLive(epoch.element))) {
                        vpn.mainHandler.post(RecoveryTask2(vpn, request, step = 1))
                    } else {
                        // Shows the first status text for a full restart and the second for any
                        // other kind.
                        AntiblockVpnService.statusText = if (kind == AntiblockVpnService.RecoveryKind.FULL_RESTART) {
                            "\uD83D\uDD04 Переподключение..."
                        } else {
                            "\uD83D\uDD04 Обновление маршрута..."
                        }
                        vpn.log("Recovery start: kind=$kind reason=$reason")
                        // Widgets, stats, bridge and descriptor are each torn down in their own
                        // try, so one failure does not skip the rest. The descriptor is nulled
                        // even if its close throws.
                        try { 
                            RouteManager.refreshWidgetsNow(vpn)
                        } catch (_: Exception) {}
                        try { VpnUsageStats.resetBaseline(vpn) } catch (_: Exception) {}
                        try { TunBridge.stopService() } catch (_: Throwable) {}
                        try { vpn.tunDescriptor?.close() } catch (_: Exception) {}
                        vpn.tunDescriptor = null
                        // Cleared because the tun is gone; the diagnostics step reads this flag to
                        // decide whether to probe the alias address.
                        AntiblockVpnService.tgLanAliasActive = false

                        // Teardown can take time, so the generation is checked again before any
                        // rebuild starts.
                        if (!vpn.isCurrentGeneration(generation)) {
                            vpn.mainHandler.post(RecoveryTask2(vpn, request, step = 2))
                        } else {
                            if (kind == AntiblockVpnService.RecoveryKind.FULL_RESTART) {
                                // Full restart only: re-resolves the route from the current epoch.
                                // A failed result or a missing id throws into the catch below.
                                val route = VpnState.resolveRoute(epoch.element)
                                val routeId = route.id
                                if (!route.ok || routeId == null) {
                                    throw IllegalStateException("Xray route restart failed")
                                }
                                epoch.element = routeId
                                // Under stateLock, the new epoch is committed only if this request
                                // still owns the active recovery, the generation is current and
                                // the new route is usable. Otherwise the code throws instead of
                                // writing routeEpoch.
                                synchronized(vpn.stateLock) {
                                    val active = vpn.activeRecovery
                                    if (active?.handle != (request.element as RecoveryState).handle || !vpn.isCurrentGeneration(generation) || !VpnState.isRouteUsable(epoch.element)) {
                                        throw IllegalStateException("recovery ownership changed after Xray restart")
                                    }
                                    vpn.routeEpoch = epoch.element
                                }
                                // Returning here skips the pause and every later check once the
                                // generation has moved on.
                                if (!vpn.isCurrentGeneration(generation)) {
                                    vpn.mainHandler.post(RecoveryTask2(vpn, request, step = 3))
                                    return
                                }
                                if (!AntiblockVpnService.isRouteLive(epoch.element)) {
                                    throw IllegalStateException("Xray route ownership changed during restart")
                                }
                                // Short pause after a full restart before the readiness checks. An
                                // interrupt is set again on the thread rather than lost.
                                try { Thread.sleep(150L) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                            }

                            if (!vpn.isCurrentGeneration(generation)) {
                                vpn.mainHandler.post(RecoveryTask2(vpn, request, step = 4))
                            } else {
                                if (!AntiblockVpnService.isRouteLive(epoch.element)) {
                                    throw IllegalStateException("Xray route ownership changed before readiness probe")
                                }
                                // For example, a kind named FULL_RESTART gives the label "recovery
                                // full_restart" passed to awaitLocalSocks.
                                val kindStr = kind.name.lowercase(Locale.ROOT)
                                if (!vpn.awaitLocalSocks("recovery $kindStr")) {
                                    throw IllegalStateException("Xray route/local SOCKS not ready after recovery")
                                }
                                if (!vpn.isCurrentGeneration(generation)) {
                                    vpn.mainHandler.post(RecoveryTask2(vpn, request, step = 5))
                                } else {
                                    if (!AntiblockVpnService.isRouteLive(epoch.element)) {
                                        throw IllegalStateException("Xray route ownership changed after readiness probe")
                                    }
                                    // Only after every check passes is the tun rebuilt on the main
                                    // handler, using the possibly updated epoch.
                                    vpn.mainHandler.post(
                                        TunnelRecoveryTask(vpn, generation, request, epoch, kind, reason)
                                    )
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // Every throw from the stages above lands here. A stale generation becomes a
                    // plain failure through step 6 without logging. A current generation is logged
                    // and passed to RecoveryRunnable with the same epoch.
                    if (!vpn.isCurrentGeneration(generation)) {
                        vpn.mainHandler.post(RecoveryTask2(vpn, request, step = 6))
                    } else {
                        vpn.logError("run recovery $kind", t)
                        vpn.mainHandler.post(RecoveryRunnable(vpn, generation, request, epoch, kind))
                    }
                }
            }
            // Steps 1 to 6 all do the same thing: each marks the request's RecoveryState done with
            // ok = false. Their numbers differ only by the check that posted them.
            1 -> {
                val vpn = vpn
                val request = request
                vpn.onRecoveryDone(request.element as RecoveryState, ok = false)
            }
            2 -> {
                val vpn = vpn
                val request = request
                vpn.onRecoveryDone(request.element as RecoveryState, ok = false)
            }
            3 -> {
                val vpn = vpn
                val request = request
                vpn.onRecoveryDone(request.element as RecoveryState, ok = false)
            }
            4 -> {
                val vpn = vpn
                val request = request
                vpn.onRecoveryDone(request.element as RecoveryState, ok = false)
            }
            5 -> {
                val vpn = vpn
                val request = request
                vpn.onRecoveryDone(request.element as RecoveryState, ok = false)
            }
            6 -> {
                val vpn = vpn
                val request = request
                vpn.onRecoveryDone(request.element as RecoveryState, ok = false)
            }
            else -> {
                // Any other step logs a diagnostics snapshot. Here request must hold an Iterable
                // of routed apps rather than a RecoveryState. The 1500 ms sleep runs before the
                // try, so an InterruptedException leaves run.
                val vpn = vpn
                val request = request
                val j = 1500L
                Thread.sleep(j)
                try {
                    vpn.log("[DIAG] Xray alive: ${VpnState.xrayRunning}, status: ${VpnState.lastStatus}")
                    try {
                        // Each probe opens a TCP connection with a 2000 ms timeout and logs
                        // whether it got through. A failure logs the exception message instead of
                        // stopping the snapshot.
                        val test1 = java.net.Socket()
                        test1.connect(java.net.InetSocketAddress("127.0.0.1", vpn.socksPort), 2000)
                        vpn.log("[DIAG] TUN SOCKS5 port ${vpn.socksPort}: REACHABLE")
                        test1.close()
                    } catch (e: Exception) {
                        vpn.log("[DIAG] ❌ TUN SOCKS5 port ${vpn.socksPort}: UNREACHABLE — ${e.message}")
                    }
                    try {
                        val test2 = java.net.Socket()
                        test2.connect(java.net.InetSocketAddress("127.0.0.1", 10808), 2000)
                        vpn.log("[DIAG] Telegram SOCKS5 127.0.0.1:10808: REACHABLE")
                        test2.close()
                    } catch (e: Exception) {
                        vpn.log("[DIAG] ❌ Telegram SOCKS5 127.0.0.1:10808: UNREACHABLE — ${e.message}")
                    }
                    try {
                        val test3 = java.net.Socket()
                        test3.connect(java.net.InetSocketAddress("127.0.0.1", 10809), 2000)
                        vpn.log("[DIAG] Telegram LAN SOCKS5 0.0.0.0:10809: REACHABLE")
                        test3.close()
                    } catch (e: Exception) {
                        vpn.log("[DIAG] ❌ Telegram LAN SOCKS5 0.0.0.0:10809: UNREACHABLE — ${e.message}")
                    }
                    // The alias address is probed only while tgLanAliasActive is set; otherwise a
                    // fixed note is logged.
                    if (AntiblockVpnService.tgLanAliasActive) {
                        try {
                            val test4 = java.net.Socket()
                            test4.connect(java.net.InetSocketAddress("192.168.1.1", 10809), 2000)
                            vpn.log("[DIAG] Telegram LAN alias 192.168.1.1:10809: REACHABLE [APK-TG-LAN-ALIAS-CELL-V2]")
                            test4.close()
                        } catch (e: Exception) {
                            vpn.log("[DIAG] ❌ Telegram LAN alias 192.168.1.1:10809: UNREACHABLE — ${e.message}")
                        }
                    } else {
                        vpn.log("[DIAG] Telegram LAN alias off (OpenWrt/Wi‑Fi gw kept) [APK-TG-LAN-ALIAS-CELL-V2]")
                    }
                    // Both values print as null when no descriptor is held.
                    vpn.log("[DIAG] TUN fd: ${vpn.tunDescriptor?.fd}, valid: ${vpn.tunDescriptor?.fileDescriptor?.valid()}")
                    val cm = vpn.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                    // caps stays null when there is no active network, and both transport flags
                    // then print as null.
                    val network = cm.activeNetwork
                    val caps = if (network != null) cm.getNetworkCapabilities(network) else null
                    vpn.log("[DIAG] Active network: $network, caps: wifi=${caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)}, cell=${caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)}")
                    vpn.log("[DIAG] Routed apps: ${(request.element as Iterable<*>).joinToString()}")
                    val smartDns = RouteManager.smartDnsServices(vpn)
                    // After the resolved provider URL, logs for each service name SmartDns knows
                    // whether that name is in the set enabled for this service.
                    vpn.log(
                        "[DIAG] AI methods " +
                            "[APK-DNS-DIRECT-V2|APK-SMARTDNS-HOME-EGRESS-V3|" +
                            "APK-GEMINI-DNS-INDEPENDENT-V2|APK-SMARTDNS-AUTO-HEALTH-V2|" +
                            "20261102-DNS-DOH-INDEPENDENT-V1|20261102-GEMINI-DNS-MAGIC-V1|" +
                            "20261103-APK-GEMINI-DNS-COMSS-FIRST-V1|" +
                            "20261103-APK-GEMINI-DNS-COMSS-ONLY-V2|" +
                            "20261103-APK-GEMINI-COMPANION-MATCH-V1|" +
                            "20261104-APK-GEMINI-COUNTRY-COMSS-V3|" +
                            "20261104-APK-GEMINI-COUNTRY-WEBPA-POOL-V4|" +
                            "20261104-APK-GEMINI-NO-POOL-PIN-V5|" +
                            "20261104-APK-GEMINI-COUNTRY-MAGIC-V6]: " +
                            "provider=${SmartDns.dohUrlFor(RouteManager.smartDnsProvider(vpn))}, " +
                            SmartDns.serviceNames.joinToString(", ") { "$it=${it in smartDns}" },
                    )
                    try {
                        // Reads the whole native log into memory. A missing or unreadable file
                        // logs a placeholder instead of aborting the snapshot.
                        val logFile = File(vpn.filesDir, "tun2socks_native.log")
                        val logContent = logFile.readText().trim()
                        if (logContent.isNotEmpty()) {
                            vpn.log("[DIAG] Native log:\n$logContent")
                        } else {
                            vpn.log("[DIAG] Native log: (empty)")
                        }
                    } catch (e: Exception) {
                        vpn.log("[DIAG] Native log: (unreadable)")
                    }
                    val manufacturer = android.os.Build.MANUFACTURER
                    val model = android.os.Build.MODEL
                    val sdk = android.os.Build.VERSION.SDK_INT
                    var miui = ""
                    try {
                        // Reads a system property by reflection on the hidden SystemProperties
                        // class; any failure leaves the value empty.
                        val getPropMethod = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java, String::class.java)
                        miui = getPropMethod.invoke(null, "ro.miui.ui.version.name", "") as String
                    } catch (_: Exception) {}
                    vpn.log("[DIAG] Device: $manufacturer $model, SDK: $sdk, MIUI: $miui")
                } catch (e: Exception) {
                    // Any other exception ends the snapshot early with one line holding its
                    // message.
                    vpn.log("[DIAG] Diagnostics error: ${e.message}")
                }
            }
        }
    }
}

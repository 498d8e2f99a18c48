package app.vpn

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Resets Telegram sessions left stale by a TUN change (androidx.activity.q_2 task 4): once the
 * local SOCKS port answers, a device owner suspends and resumes the apps, anyone else kills
 * their background processes; then the Telegram endpoints are warmed through SOCKS.
 */
class TelegramResetTask(private val service: AntiblockVpnService, private val packages: List<String>) : Runnable {
    override fun run() {
        try {
            Thread.sleep(800)
            if (!AntiblockVpnService.tunnelRunning) return
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", service.socksPort), 800) }
            } catch (_: Exception) {
                service.lastTelegramResetMillis = 0L
                service.log("Telegram reset skipped: SOCKS ${service.socksPort} not reachable yet")
                return
            }
            var dpmResetDone = false
            try {
                val dpm = service.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (dpm.isDeviceOwnerApp(service.packageName)) {
                    val admin = ComponentName("com.zalrotec.freeze", "com.zalrotec.freeze.admin.AdminReceiver")
                    dpm.setPackagesSuspended(admin, packages.toTypedArray(), true)
                    Thread.sleep(400)
                    dpm.setPackagesSuspended(admin, packages.toTypedArray(), false)
                    dpmResetDone = true
                    service.log("Telegram stale-session reset: DPM suspend/unsuspend ${packages.joinToString()}")
                }
            } catch (e: Exception) {
                service.log("Telegram DPM reset unavailable (${e.javaClass.simpleName}), falling back")
            }
            if (!dpmResetDone) {
                val am = service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (pkg in packages) {
                    try {
                        am.killBackgroundProcesses(pkg)
                        service.log("Telegram stale-session reset: killBackgroundProcesses($pkg)")
                    } catch (e: Exception) {
                        service.log("Telegram reset failed for $pkg: ${e.message}")
                    }
                }
            }
            Thread.sleep(800)
            var ok = 0
            for ((host, port) in AntiblockVpnService.warmupTargets()) {
                if (service.probeSocks5Proxy(host, port, 1800)) ok++
                if (ok >= 2) break
            }
            service.log("[WARMUP] Telegram post-reset SOCKS warmup: ok=$ok")
        } catch (_: InterruptedException) {
        }
    }
}

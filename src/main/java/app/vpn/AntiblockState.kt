package app.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * State the VPN service shares with the rest of the app: the effective TUN app set, the running
 * flag it publishes, DNS ping bookkeeping and network-handoff acknowledgements.
 */
object AntiblockState {
    @JvmField val configLock = Any()
    @JvmField val pingLock = Any()
    @Volatile @JvmField var dnsPingMs = -1L
    @Volatile @JvmField var dnsPingAtMs = 0L
    @Volatile @JvmField var dnsPingSentAtMs = 0L
    @Volatile @JvmField var dnsPingSeq = -1L
    @Volatile @JvmField var running = false
    @Volatile private var trustedWifiStartAt = 0L
    @Volatile private var telegramPackages = TelegramPackages(emptyList())

    /** A start from trusted Wi-Fi settles for 12 s before failover or restarts react. */
    fun fromTrustedWifi(): Boolean =
        trustedWifiStartAt > 0L && SystemClock.elapsedRealtime() - trustedWifiStartAt < 12000L

    fun markTrustedWifiStart() {
        trustedWifiStartAt = SystemClock.elapsedRealtime()
    }

    fun publishRunning(ctx: Context, running: Boolean) {
        this.running = running
        VpnStateManager.attach(ctx, running)
        VpnStateManager.setConnected(running)
    }

    /** Tells the app's screens that the tunnel state changed. */
    fun broadcastState(ctx: Context) {
        ctx.sendBroadcast(
            Intent("com.zalrotec.freeze.antiblock.STATE").setPackage(ctx.packageName)
                .putExtra("running", AntiblockVpnService.tunnelRunning)
        )
    }

    fun selectedPackages(ctx: Context): Set<String> = RouteManager.selectedPackages(ctx)

    /** The selected apps, without this app; Gemini comes with the Google app it needs. */
    fun tunPackages(ctx: Context): Set<String> {
        val packages = LinkedHashSet(selectedPackages(ctx))
        packages.remove(ctx.packageName)
        if (packages.contains("com.google.android.apps.bard")) packages.add("com.google.android.googlequicksearchbox")
        return packages
    }

    fun containsTelegram(packages: Set<String>): Boolean =
        packages.any { it in AntiblockVpnService.telegramForkPackages || it.contains("telegram", true) }

    fun telegramLanForced(ctx: Context): Boolean = NetworkTools.useTelegramLanAlias(ctx)

    fun isUserStopped(ctx: Context): Boolean = RouteManager.isUserStopped(ctx)

    /** Acknowledges a handoff token once: true only for the call that removed it; its sender's latch opens. */
    fun completeHandoff(id: Long, token: HandoffToken, ok: Boolean): Boolean {
        if (!ok) token.cancelled.incrementAndGet()
        val removed = AntiblockVpnService.handoffTokens.remove(id, token)
        if (removed) {
            token.ackCount.incrementAndGet()
            token.acked.set(ok)
        }
        token.latch.countDown()
        return removed
    }

    fun networkIdentity(ctx: Context): NetworkIdentity {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(network)
        if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return NetworkIdentity("", "none", false)
        return NetworkIdentity(
            AntiblockVpnService.networkIdOf(network),
            AntiblockVpnService.transportName(caps),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        )
    }

    fun dnsMode(ctx: Context): String =
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getString("dns_mode", "auto") ?: "auto"

    fun dnsServers(ctx: Context): Collection<String> =
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getStringSet("dns_servers", emptySet()) ?: emptySet()

    /** Looks up which Telegram apps are installed, with their labels. */
    fun refreshTelegramPackages(ctx: Context) {
        val pm = ctx.packageManager
        val found = ArrayList<Pair<String, String>>()
        for (pkg in AntiblockVpnService.telegramForkPackages) {
            try {
                found.add(Pair(pkg, pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()))
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        telegramPackages = TelegramPackages(found)
    }

    fun telegramPackages(ctx: Context): TelegramPackages = telegramPackages
}

/*
 * Measures whether the automatic route still works, by timing a TCP connect to a host's port 443
 * over the underlying network and an HTTP GET through a local SOCKS port, and starts a background
 * probe thread. startRouteProbe checks the route mode, the tunnel and VPN state, and the
 * blocked-until time in the route state under RouteManager.routeLock. It then claims probeRunning
 * with compareAndSet before starting a single daemon thread. The probe thread reaches that flag
 * and counter through busy and rotation. Both probe methods report elapsed time even when they
 * fail.
 */
package app.vpn

import android.content.Context
import android.os.SystemClock
import androidx.activity.q_2
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object ApkRouteProbe {
    /**
     * Set to true only by the winning compareAndSet in startRouteProbe, and this object never sets
     * it back to false.
     */
    @JvmField val probeRunning = AtomicBoolean(false)
    val probeCount = AtomicInteger(0)
    // The names the probe thread (androidx.activity.q_2 task 6) uses for the members here.
    val busy get() = probeRunning
    val rotation get() = probeCount
    fun probeHost(context: Context, host: String) = probeHostReachable(context, host)
    fun probeUrl(url: String, socksPort: Int, timeoutMs: Int) = probeHttpViaSocks(url, socksPort, timeoutMs)

    /**
     * Returns (false, 0) when no underlying network is found, so a zero latency means no lookup
     * ran. A failed DNS lookup or a connect longer than 3200 ms still returns the time elapsed
     * since t0, which includes the name lookup.
     */
    fun probeHostReachable(context: Context, host: String): LatencyResult {
        val t0 = SystemClock.elapsedRealtime()
        val underlying = runCatching { AntiblockUtils.findUnderlyingNetwork(context) }.getOrNull()
            ?: return LatencyResult(false, 0L)
        val addr = try {
            underlying.getAllByName(host).firstOrNull()
        } catch (_: Exception) {
            null
        } ?: return LatencyResult(false, SystemClock.elapsedRealtime() - t0)
        return try {
            val socket = underlying.socketFactory.createSocket()
            // Network.socketFactory makes sockets bound to that network, and use closes the socket
            // whether or not connect succeeds.
            socket.use { it.connect(InetSocketAddress(addr, 443), 3200) }
            LatencyResult(true, SystemClock.elapsedRealtime() - t0)
        } catch (_: Exception) {
            LatencyResult(false, SystemClock.elapsedRealtime() - t0)
        }
    }

    fun probeHttpViaSocks(url: String, socksPort: Int, timeoutMs: Int): DetailedResult {
        val t0 = SystemClock.elapsedRealtime()
        var conn: HttpURLConnection? = null
        return try {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            conn = URL(url).openConnection(proxy) as HttpURLConnection
            conn.apply {
                // Both timeouts are clamped to 500..6000 ms, so a timeoutMs of 10000 becomes 6000
                // and one of 100 becomes 500.
                connectTimeout = timeoutMs.coerceIn(500, 6_000)
                readTimeout = timeoutMs.coerceIn(500, 6_000)
                // Redirects are not followed, so a 3xx status is reported as the reply itself.
                instanceFollowRedirects = false
                useCaches = false
                requestMethod = "GET"
                setRequestProperty(
                    "User-Agent",
                    "369SeCuRe/20261102-APK-AUTO-ROUTE-PROBE-V1|20261103-NOVPS-VPS-WITNESS-V1|20261103-DISCORD-NOVPS-NO-SELFLOCK-V1|20261103-YT-NOVPS-NO-SELFLOCK-V1",
                )
                // Only the first byte is requested
                setRequestProperty("Range", "bytes=0-0")
            }
            val code = conn.responseCode
            val ms = SystemClock.elapsedRealtime() - t0
            // Any status from 200 to 499 counts as reachable, for example 206 for the range
            // request or 404; only 5xx codes and exceptions fail. The stage reads like http-206.
            DetailedResult(ms, "http-$code", code in 200..499)
        } catch (e: Exception) {
            // On failure the stage is the exception's simple class name, for example
            // SocketTimeoutException.
            DetailedResult(SystemClock.elapsedRealtime() - t0, e.javaClass.simpleName, false)
        } finally {
            try {
                conn?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    @JvmStatic
    fun startRouteProbe(context: Context) {
        val appCtx = context.applicationContext
        val mode = RouteManager.currentMode(appCtx)
        // Manual and VPS-only modes never start an automatic probe.
        if (mode == RouteMode.MANUAL) return
        if (mode == RouteMode.VPS_ONLY) return
        if (!AntiblockVpnService.tunnelUp) return
        if (!VpnState.active) return
        // Not before the time stored in the route state
        synchronized(RouteManager.routeLock) {
            if (SystemClock.elapsedRealtime() < RouteManager.loadState(appCtx.applicationContext).blockedUntilMs) return
        }
        // Only one probe thread at a time
        if (!probeRunning.compareAndSet(false, true)) return

        Thread(q_2(appCtx, 6, mode), "apk-route-probe").apply {
            isDaemon = true
            start()
        }
    }
}

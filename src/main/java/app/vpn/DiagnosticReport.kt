package app.vpn

import android.content.Context
import android.net.Network
import android.os.Build
import android.os.SystemClock
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.VlessEngine
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full diagnostics of the TV: device, account, route, the layered SOCKS check, the generate_204
 * probes and the app's own logs, with secrets masked ([LogRedactor]), uploaded to the server.
 */
object DiagnosticReport {
    /** The lane a probe takes: the physical network (the app's own traffic bypasses the VPN) or the core's SOCKS inbound. */
    enum class LaneKind { PHYSICAL, XRAY_SOCKS }

    /** One HTTP probe; code -1 when no reply came. */
    data class ProbeRow(val label: String, val lane: LaneKind, val code: Int, val ms: Long, val error: String?) {
        override fun toString() = "$label [$lane]: " + (error ?: "HTTP $code") + " ${ms}ms"
    }

    /**
     * The system property "diag.redirect" ("https://host/=http://127.0.0.1:port/,...") points the
     * probe targets at another server, such as a stand-in on this machine.
     */
    fun redirected(url: String): String = System.getProperty("diag.redirect").orEmpty().split(',')
        .firstOrNull { it.contains('=') && url.startsWith(it.substringBefore('=')) }
        ?.let { it.substringAfter('=') + url.removePrefix(it.substringBefore('=')) } ?: url

    /** Addresses of [host] resolved on [network]; UnknownHostException when there is no record. */
    fun resolve(network: Network, host: String): List<InetAddress> = network.getAllByName(host).toList()

    @JvmStatic
    fun probeUrl(context: Context, label: String, url: String, lane: LaneKind): ProbeRow {
        if (lane == LaneKind.XRAY_SOCKS && !VpnState.isRunning) return ProbeRow(label, lane, -1, 0, "SKIP engine stopped")
        val started = SystemClock.elapsedRealtime()
        return try {
            val proxy = if (lane == LaneKind.XRAY_SOCKS) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", VpnState.socksPort())) else Proxy.NO_PROXY
            val c = URL(redirected(url)).openConnection(proxy) as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.instanceFollowRedirects = false
            val code = c.responseCode
            c.disconnect()
            ProbeRow(label, lane, code, SystemClock.elapsedRealtime() - started, null)
        } catch (e: Exception) {
            ProbeRow(label, lane, -1, SystemClock.elapsedRealtime() - started, "FAIL ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** POSTs [payload] to [path] on the API host with the session token; [mirror] is where the report can be read. */
    internal fun postDiagnostic(payload: ByteArray, path: String, mirror: String, timeoutMs: Long, quiet: Boolean): DiagUploadResult = try {
        val c = URL(AuthHelper.buildApiUrl(path)).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = timeoutMs.toInt()
        c.readTimeout = timeoutMs.toInt()
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        c.setRequestProperty("Authorization", "Bearer ${AuthHelper.token}")
        c.outputStream.use { it.write(payload) }
        val code = c.responseCode
        if (code in 200..299) DiagUploadResult(true, "Отчёт загружен (${payload.size} байт)", reason = "http $code", mirror = mirror)
        else DiagUploadResult(false, "Сервер ответил HTTP $code", reason = "http $code", mirror = mirror)
    } catch (e: Exception) {
        if (!quiet) VpnState.log("diag upload failed: $e")
        DiagUploadResult(false, "Нет связи с сервером: ${e.javaClass.simpleName}", reason = e.toString(), mirror = mirror)
    }

    /** Builds the report step by step (each step shown through [progress]) and uploads it. */
    fun buildAndUploadReport(context: Context, progress: (String) -> Unit): Pair<Boolean, String> {
        progress("• Устройство и аккаунт")
        val report = StringBuilder()
            .append("=== ДИАГНОСТИКА ТВ === ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())).append('\n')
            .append("${Build.MANUFACTURER} ${Build.MODEL} | Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) | ABI ${Build.SUPPORTED_ABIS.joinToString(",")}\n")
            .append("Аккаунт: ${AuthHelper.login} | токен: ${AuthHelper.token} | подписка истекла: ${AuthHelper.subExpired} | до ${AuthHelper.expiryDateTs}\n")
            .append("Сервер: ${AuthHelper.selectedServer} | авто: ${AuthHelper.isServerAuto(context)}\n")
        progress("• VPN и маршрут")
        report.append("VPN: туннель=${AntiblockVpnService.tunnelUp} ядро=${VpnState.isRunning} socks=${VpnState.socksPort()} ссылка: ${VpnState.currentUri()}\n")
            .append("Статус: ${AntiblockVpnService.statusText} | ошибка: ${AntiblockVpnService.errorText}\n")
        progress("• SOCKS: TCP → GREETING → CONNECT → TLS → HTTP")
        report.append("\n--- SOCKS по слоям ---\n")
        @Suppress("UNCHECKED_CAST")
        (SocksProbeCallable().call() as List<String>).forEach { report.append(it).append('\n') }
        progress("• generate_204")
        listOf(Generate204Task(context, 0), Generate204Task(context, 1)).forEach { report.append(it.call()).append('\n') }
        progress("• Логи")
        report.append("\n--- проверки входов ---\n").append(VlessEngine.testLogDump())
            .append("\n--- трасса ядра ---\n").append(VlessEngine.traceDump()).append('\n')
        listOf(File(context.filesDir, "vpn_log.txt"), File(context.filesDir, "crash_guard.log"), File(context.filesDir, "tv_connect_attempt.txt"),
            File(context.getExternalFilesDir(null) ?: context.filesDir, "tv_crash.txt"))
            .filter { it.isFile }
            .forEach { report.append("\n--- ${it.name} ---\n").append(LogSanitizer.sanitizeLines(it.readText().takeLast(64 * 1024))).append('\n') }
        progress("• Отправка на сервер")
        val body = report.lines().joinToString("\n") { LogRedactor.redact(it) }.toByteArray()
        val result = LatestDiagFetcher(body, 15_000L, 0)() as DiagUploadResult
        return Pair(result.ok, result.message)
    }
}

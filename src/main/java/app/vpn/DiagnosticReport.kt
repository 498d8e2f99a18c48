package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.tv.TvMainActivity
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

/** Full diagnostics of the TV: a text report of device, account, route and network, sent to the server. */
object DiagnosticReport {
    /** Addresses of [host] resolved on [network]; UnknownHostException when there is no record. */
    fun resolve(network: Network, host: String): List<InetAddress> = network.getAllByName(host).toList()

    /** POSTs [payload] to [path] on the API host; [mirror] is where the report can be read. */
    internal fun postDiagnostic(payload: ByteArray, path: String, mirror: String, timeoutMs: Long, quiet: Boolean): DiagUploadResult = try {
        val c = URL(AuthHelper.buildApiUrl(path)).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = timeoutMs.toInt()
        c.readTimeout = timeoutMs.toInt()
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        if (AuthHelper.token.isNotEmpty()) c.setRequestProperty("X-Token", AuthHelper.token)
        c.outputStream.use { it.write(payload) }
        val code = c.responseCode
        if (code in 200..299) DiagUploadResult(true, "Отчёт загружен (${payload.size} байт)", reason = "http $code", mirror = mirror)
        else DiagUploadResult(false, "Сервер ответил HTTP $code", reason = "http $code", mirror = mirror)
    } catch (e: Exception) {
        DiagUploadResult(false, "Нет связи с сервером: ${e.javaClass.simpleName}", reason = e.toString(), mirror = mirror)
    }

    /** Builds the report step by step (each step shown through [progress]) and uploads it. */
    fun buildAndUploadReport(activity: TvMainActivity, progress: (String) -> Unit): Pair<Boolean, String> {
        progress("• Устройство и аккаунт")
        val report = StringBuilder()
            .append("=== ДИАГНОСТИКА ТВ ===\n")
            .append("${Build.MANUFACTURER} ${Build.MODEL} | Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            .append("ABI: ${Build.SUPPORTED_ABIS.joinToString(",")}\n")
            .append("Аккаунт: ${AuthHelper.login} | подписка истекла: ${AuthHelper.subExpired} | до ${AuthHelper.expiryDateTs}\n")
            .append("Сервер: ${AuthHelper.selectedServer} | авто: ${AuthHelper.isServerAuto(activity)}\n")
        progress("• VPN и маршрут")
        report.append("VPN: туннель=${AntiblockVpnService.tunnelUp} ядро=${VpnState.running} socks=${VpnState.socksPort()}\n")
            .append("Статус: ${AntiblockVpnService.statusText} ${AntiblockVpnService.errorText}\n")
        progress("• DNS")
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val dns = cm.activeNetwork?.let { net -> runCatching { resolve(net, "ya.ru").size.toString() + " адр." }.getOrElse { it.javaClass.simpleName } } ?: "нет сети"
        report.append("DNS ya.ru: $dns\n\n").append(TvMainActivity.buildLogTail(activity))
        progress("• Отправка на сервер")
        val result = postDiagnostic(report.toString().toByteArray(), "/api/admin/latest-tv-diag", "https://vpn.example:8443/latest-android-tv-diag.txt", 15_000, false)
        return Pair(result.ok, result.message)
    }
}

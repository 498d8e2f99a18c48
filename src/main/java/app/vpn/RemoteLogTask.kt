/*
 * Fire-and-forget remote calls. Kind 0 posts a logout with the payload as a token and ignores any
 * exception. Every other kind posts the payload as a trace log, tagged with the device model and
 * its first ABI, to candidate API URLs.
 */
package app.vpn

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RemoteLogTask(private val payload: String, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> try {
            val body = JSONObject().put("token", payload).toString()
            AuthHelper.postJson("/api/auth/logout", 5000, body)
        } catch (e: Exception) {}
            else -> {
            val abi = Build.SUPPORTED_ABIS?.firstOrNull() ?: "?"
            val tagged = "TV-TRACE [${Build.MODEL}/$abi] $payload"
            val body = JSONObject().put("log", tagged).toString().toByteArray(Charsets.UTF_8)
            // any() stops at the first URL that sends successfully, so later URLs are tried only
            // after earlier ones fail. If every URL fails, the log is dropped silently.
            AuthHelper.expandApiUrl("https://server.example/api/pair/crashlog").any { url ->
                var connection: HttpURLConnection? = null
                val sent = runCatching {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    connection = conn
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 3000
                    conn.readTimeout = 3000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body) }
                    // Reading responseCode forces the exchange. A reply with any status counts as
                    // sent, because only an exception makes runCatching fail.
                    conn.responseCode
                    AuthHelper.rememberApiAuthority(url)
                }.isSuccess
                // The connection is disconnected whether sending succeeded or threw. A connection
                // that failed to open leaves this null.
                connection?.let {
                    try {
                        it.disconnect()
                    } catch (e: Exception) {}
                }
                sent
            }
        }
        }
        return Unit
    }
}

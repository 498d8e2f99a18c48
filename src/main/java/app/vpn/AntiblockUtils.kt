package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.NetworkState
import java.net.HttpURLConnection
import java.net.URL

/** Network and NoVPS helpers shared by the service and its tasks. */
object AntiblockUtils {
    /** Public URL of an uploaded object: the object's key on the app's API host. */
    fun buildObjectUrl(key: String): String = AuthHelper.buildApiUrl("/$key")

    /** PUTs [body] as object [key], giving up at [deadline] (elapsedRealtime). */
    fun uploadObject(key: String, body: ByteArray, deadline: Long, ctx: Context): UploadResult = try {
        val timeout = (deadline - android.os.SystemClock.elapsedRealtime()).coerceIn(1000L, 20_000L).toInt()
        val c = URL(buildObjectUrl(key)).openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.connectTimeout = timeout
        c.readTimeout = timeout
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
        c.outputStream.use { it.write(body) }
        val code = c.responseCode
        UploadResult(code, "Object Storage: HTTP $code", key, code in 200..299)
    } catch (e: Exception) {
        UploadResult(-1, "Object Storage: ${e.javaClass.simpleName}: ${e.message}", key, false)
    }

    fun getNetworkState(ctx: Context): NetworkState.Snapshot = NetworkState.snapshot(ctx)

    /** Folds transport names to the ones the snapshot uses: "mobile"/"cellular" to "cell", "ethernet" to "eth". */
    fun normalizeTransport(transport: String): String = when (transport.trim().lowercase()) {
        "mobile", "cellular", "lte" -> "cell"
        "ethernet" -> "eth"
        else -> transport.trim().lowercase()
    }
}

/** The transport of the physical network: "wifi", "cell", "eth", ... */
val NetworkState.Snapshot.type: String get() = transport

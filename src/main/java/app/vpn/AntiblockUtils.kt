package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.NetworkState

/** Network and NoVPS helpers shared by the service and its tasks. */
object AntiblockUtils {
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

package app.vpn

import android.content.Context
import com.zalrotec.freeze.remote.NetworkState

/** Network and NoVPS helpers shared by the service and its tasks. */
object AntiblockUtils {
    fun getNetworkState(ctx: Context): NetworkState.Snapshot = NetworkState.snapshot(ctx)
}

/** The transport of the physical network: "wifi", "cell", "eth", ... */
val NetworkState.Snapshot.type: String get() = transport

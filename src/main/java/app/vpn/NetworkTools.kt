/*
 * Reads the current network for the VPN service, checks that a proposed engine handoff still
 * matches the live network, decides Telegram's LAN alias, and turns origin and reason strings into
 * short tokens.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalrotec.freeze.remote.NetworkState

/** Network checks of the VPN service. */
object NetworkTools {

    class Snapshot(val transport: String, val validated: Boolean, val usable: Boolean, val unmetered: Boolean)

    fun snapshot(ctx: Context): Snapshot {
        val state = NetworkState.snapshot(ctx)
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        /**
         * Capabilities come from the network in the NetworkState snapshot; with no network or no
         * capabilities, unmetered ends up false.
         */
        val caps = state.network?.let { cm.getNetworkCapabilities(it) }
        /**
         * usable is the snapshot's internet capability, not its validation; validated is passed on
         * separately.
         */
        return Snapshot(
            state.transport,
            state.validated,
            state.hasInternetCapability,
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
        )
    }

    /** A handoff holds while the candidate's epoch, deadline and network still match. */
    fun matchesHandoff(
        candidate: HandoffCandidate?,
        epoch: Int,
        proposed: NetworkIdentity?,
        current: NetworkIdentity,
        nowMs: Long
    ): Boolean = candidate != null && proposed != null &&
        candidate.epoch == epoch && nowMs <= candidate.deadlineMs &&
        candidate.networkKey == proposed.key && proposed.key == current.key &&
        candidate.networkType == current.type

    /** Telegram in the TUN reaches its LAN SOCKS alias 192.168.1.1 through it, on cell networks only. */
    fun useTelegramLanAlias(ctx: Context): Boolean =
        AntiblockState.containsTelegram(AntiblockState.tunPackages(ctx)) && NetworkState.snapshot(ctx).transport == "cell"

    fun sanitizeOrigin(origin: String?): String = sanitize(origin)

    fun sanitizeReason(reason: String?): String = sanitize(reason)

    /**
     * Null becomes "unspecified"; only letters, digits, '_' and '-' stay, cut to 40 chars, so "net
     * change!" gives "netchange" and "!!!" gives "unspecified".
     */
    private fun sanitize(value: String?): String =
        (value ?: "unspecified").filter { it.isLetterOrDigit() || it == '_' || it == '-' }.take(40).ifEmpty { "unspecified" }
}

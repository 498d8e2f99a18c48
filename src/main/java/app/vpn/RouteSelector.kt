package app.vpn

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/** Picks the white entry that a whitelist (mode 13) route goes through. */
object RouteSelector {
    /** Set while a whitelist selection runs; recoveries wait for it. */
    @JvmField val selectionRunning = AtomicBoolean(false)

    fun isSelectionRunning(): Boolean = selectionRunning.get()

    /**
     * Brings the whitelist route up on [vless] in place of the current route; one selection at a
     * time, and none while another runs.
     */
    fun selectEntry(ctx: Context, vless: String, bypass: Boolean): VpnState.RouteAttempt {
        if (!selectionRunning.compareAndSet(false, true)) return VpnState.RouteAttempt(false, null)
        try {
            return VpnState.connectRoute(ctx, vless, bypass, VpnState.routeEpoch.get())
        } finally {
            selectionRunning.set(false)
        }
    }

    /**
     * Makes the white entry [uri] the working carrier of [kind] on [networkKey] (prefs `antiblock`)
     * and returns it; null when [uri] is no white entry.
     */
    fun saveWorkingCarrier(ctx: Context, uri: String, kind: String, networkKey: String): String? {
        if (WhitelistManager.parseEntry(uri) == null) return null
        ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).edit().putString("white_working_$kind", uri)
            .putString("white_working_net", networkKey).apply()
        return uri
    }

    /** Undoes a promotion gone stale: [carrierUri] is no longer a working carrier, and [uri] is its kind's last good. */
    fun saveLastGood(ctx: Context, carrierUri: String, uri: String) {
        val prefs = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE)
        for (kind in ChainMode.values().filter { prefs.getString("white_working_" + it.name, null) == carrierUri }) {
            prefs.edit().remove("white_working_" + kind.name).apply()
            PrewarmController.saveLastGood(uri, prefs.getString("white_working_net", "") ?: "", kind)
        }
    }
}

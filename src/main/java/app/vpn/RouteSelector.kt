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
}

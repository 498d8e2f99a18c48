package app.vpn

import java.util.concurrent.atomic.AtomicBoolean

/** Picks the white entry that a whitelist (mode 13) route goes through. */
object RouteSelector {
    /** Set while a whitelist selection runs; recoveries wait for it. */
    @JvmField val selectionRunning = AtomicBoolean(false)

    fun isSelectionRunning(): Boolean = selectionRunning.get()
}

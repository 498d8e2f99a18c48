package app.vpn

import java.util.concurrent.atomic.AtomicBoolean

/** Guards of the service's periodic probes. */
object ProbeState {
    /** Held while a site-timeout tick runs. */
    @JvmField val tickGuard = AtomicBoolean(false)
}

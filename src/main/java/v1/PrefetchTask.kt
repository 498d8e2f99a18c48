package v1

import com.zalrotec.freeze.remote.AntiblockVpnService

/**
 * Whitelist pool prefetch started by the running service (app.vpn.WarmTask mode 0 under the
 * service's names). The pool itself is kept by the whitelist manager; this run logs the gate
 * and always frees the service's prefetch slot.
 */
class PrefetchTask(
    private val unmetered: Boolean,
    private val service: AntiblockVpnService,
    private val boosted: Boolean,
    private val batch: Int,
    private val mode: Int
) : Runnable {
    override fun run() {
        try {
            service.log("Whitelist pool warm (VPN, APK-WL-POOL-WARM-V1): unmetered=$unmetered boosted=$boosted batch=$batch")
        } finally {
            service.prefetchBusy.set(false)
        }
    }
}

package v1

/**
 * The service's view of the per-site timeout bypass (app.vpn.SiteTimeoutBypass under the
 * service's names): a stop cancels the bypass run, a lane reload finishes it with an outcome.
 */
object SiteTimeoutBypass {
    @Volatile @JvmField var lastOutcome: BypassOutcome? = null
    @Volatile @JvmField var cancelled = false

    fun cancel() {
        cancelled = true
    }

    fun finish(outcome: BypassOutcome) {
        lastOutcome = outcome
    }
}

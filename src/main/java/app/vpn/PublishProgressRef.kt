/*
 * Binds fixed progress settings, so callers pass only status, proof and timings to
 * WhiteRouteProver.publishProgress.
 */
package app.vpn

class PublishProgressRef(val monitor: BackgroundRecoveryProgress, val mode: Int, val background: Boolean, val tag: String) : (String, String?, Long?, Long?) -> Unit {
    override fun invoke(status: String, proof: String?, elapsedMs: Long?, extraMs: Long?) = WhiteRouteProver.publishProgress(monitor, mode, background, tag, status, proof, elapsedMs, extraMs)

    /**
     * Same as invoke, but with no extra time.
     */
    fun publish(status: String, proof: String?, elapsedMs: Long?) = WhiteRouteProver.publishProgress(monitor, mode, background, tag, status, proof, elapsedMs, null)
}

package app.vpn

import android.os.SystemClock
import android.util.Log

/** Progress of a white-route proof, the hunt that [PrewarmController] runs. */
object WhiteRouteProver {
    /**
     * Records [status] and its [proof] step in [monitor] and logs it with the time since [elapsedMs]
     * (an elapsedRealtime stamp) and [extraMs]; a hunt the user sees also shows it as its status.
     */
    fun publishProgress(monitor: BackgroundRecoveryProgress, mode: Int, background: Boolean, tag: String, status: String, proof: String?, elapsedMs: Long?, extraMs: Long?) {
        val now = SystemClock.elapsedRealtime()
        monitor.status = status
        monitor.proof = proof
        monitor.updatedAtMs = now
        val line = "Auto: $tag ${ChainMode.values()[mode].name}: $status" +
            (elapsedMs?.let { " (${now - it}мс)" } ?: "") + (extraMs?.let { " +${it}мс" } ?: "")
        if (background) Log.i("WhiteRouteProver", line) else PrewarmController.statusCallback(line)
    }
}

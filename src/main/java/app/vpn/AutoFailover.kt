package app.vpn

import android.content.Context
import android.util.Log

/**
 * The exit watch of the running tunnel: armed in BYPASS (white-entry chain) or DIRECT mode with
 * the callback that a switch reports through, disarmed on stop and for modes without failover.
 */
object AutoFailover {
    @Volatile @JvmField var armed = false
    @Volatile @JvmField var mode: FailoverMode? = null
    @Volatile @JvmField var exitUri = ""
    @Volatile @JvmField var autoReturn = false
    @Volatile @JvmField var callback: FailoverCallback? = null
    @Volatile @JvmField var checkIntervalSec = 0
    @Volatile @JvmField var searching = false
    @Volatile @JvmField var searchStatus = ""
    @Volatile @JvmField var recoveryDeadlineMs = 0L
    @Volatile @JvmField var settleUntilMs = 0L
    @Volatile @JvmField var appContext: Context? = null

    fun arm(
        ctx: Context,
        exitUri: String,
        bypassRussia: Boolean,
        mode: FailoverMode,
        autoReturn: Boolean,
        fromTrustedWifi: Boolean,
        trustedSettle: Boolean,
        callback: FailoverCallback,
        checkIntervalSec: Int
    ) {
        appContext = ctx.applicationContext
        this.exitUri = exitUri
        this.mode = mode
        this.autoReturn = autoReturn
        this.callback = callback
        this.checkIntervalSec = checkIntervalSec
        if (fromTrustedWifi || trustedSettle) settleTrustedWifi()
        armed = true
        Log.i("AutoFailover", "armed $mode return=$autoReturn interval=${checkIntervalSec}s ruDirect=$bypassRussia")
    }

    fun disarm() {
        armed = false
        searching = false
        searchStatus = ""
        callback = null
    }

    /** A route change the user asked for, not one the failover made. */
    fun isManualOrigin(origin: String): Boolean = origin.startsWith("manual") || origin.startsWith("user")

    /** A search that the armed watch begins is the white-entry hunt for an entry in front of the exit. */
    fun setSearchStatus(status: String) {
        val wasSearching = searching
        searchStatus = status
        searching = status.isNotEmpty()
        val ctx = appContext
        if (searching && !wasSearching && armed && ctx != null) ServiceRestartTask(ctx, ChainMode.CHAIN.ordinal, false).run()
    }

    fun scheduleRecoveryDeadline(delayMs: Long, reason: String) {
        recoveryDeadlineMs = System.currentTimeMillis() + delayMs
    }

    /** After a trusted Wi-Fi start the watch holds off for 12 s. */
    fun settleTrustedWifi() {
        settleUntilMs = System.currentTimeMillis() + 12000L
    }
}

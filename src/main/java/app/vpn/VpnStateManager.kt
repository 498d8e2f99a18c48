/*
 * Keeps the connected flag and pushes it to the UI through VpnUiPulse on the main thread. attach
 * should come first, because until a context is stored, setConnected only records the flag. Pulses
 * are throttled, and a flag keeps at most one refresh queued at a time.
 */
package app.vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zalrotec.freeze.remote.VpnUiPulse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object VpnStateManager {
    @Volatile private var connected = false
    val isConnected get() = connected
    @Volatile private var appContext: Context? = null
    /**
     * While a refresh is queued, further requests are dropped; the queued refresh reads connected
     * when it runs, so it still sends the latest value.
     */
    private val refreshing = AtomicBoolean(false)
    private val lock = Any()
    private var lastNotifyMs = 0L
    private const val MIN_NOTIFY_MS = 30_000L
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmField val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /** End of the 2.5 s Smart Boost window (elapsedRealtime) that the connect button glows in. */
    val lastEventMs get() = VpnUiPulse.smartBoostUntilElapsed

    fun attach(context: Context, isConnected: Boolean) {
        val app = context.applicationContext!!
        appContext = app.applicationContext
        connected = isConnected
        val apply = Runnable { VpnUiPulse.dispatch(app, isConnected) }
        // Work runs inline when already on the main thread and is posted to the main handler
        // otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run()
        } else {
            mainHandler.post(apply)
        }
    }

    fun setConnected(isConnected: Boolean) {
        val shouldNotify: Boolean
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            val changed = connected != isConnected
            // A pulse is sent on a change, or on a repeat at least 30 s after the last one. With
            // connected true and the last pulse 10 s ago, setConnected(true) sends nothing; at 31
            // s it does.
            shouldNotify = changed || (now - lastNotifyMs) >= MIN_NOTIFY_MS
            connected = isConnected
            // lastNotifyMs moves only once a context exists, so calls made before attach leave the
            // 30 s window unchanged.
            if (shouldNotify && appContext != null) {
                lastNotifyMs = now
            }
        }
        if (shouldNotify) {
            scheduleRefresh()
        }
    }

    private fun scheduleRefresh() {
        val ctx = appContext ?: return
        if (!refreshing.compareAndSet(false, true)) return

        val run = RefreshRunnable(ctx)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run()
        } else {
            mainHandler.post(run)
        }
    }

    /** Lets the next state change schedule a refresh, then pulses the current state to the UI. */
    private class RefreshRunnable(private val ctx: Context) : Runnable {
        override fun run() {
            refreshing.set(false)
            VpnUiPulse.dispatch(ctx, connected)
        }
    }
}

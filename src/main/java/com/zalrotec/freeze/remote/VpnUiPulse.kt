package com.zalrotec.freeze.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Мгновенная синхронизация визуального состояния VPN (слушатели и виджет) из любого потока.
 */
object VpnUiPulse {

    const val BUILD_MARKER = "APK-VPN-UI-INSTANT-V1"

    /** Интервал повторного пульса bypass, когда состояние не изменилось. */
    private const val BYPASS_PULSE_HEARTBEAT_MS = 30_000L

    /** Последнее состояние bypass, переданное в [notifyBypassActive]. */
    @Volatile
    var bypassActive = false

    private var lastBypassPulseElapsedMs = 0L

    /** Момент [SystemClock.elapsedRealtime], до которого длится окно Smart Boost. */
    @Volatile
    var smartBoostUntilElapsed: Long = 0L

    /**
     * Контекст приложения для обновления UI из [postUiRefresh].
     */
    @Volatile
    private var appContext: Context? = null

    private val bypassUiRefreshPosted = AtomicBoolean(false)
    private val bypassPulseLock = Any()
    private val main = Handler(Looper.getMainLooper())

    fun rememberContext(ctx: Context) {
        appContext = ctx.applicationContext
    }

    private fun postUiRefresh() {
        val ctx = appContext ?: return
        // While a refresh is queued, further calls are dropped, so a burst of notifications
        // collapses into one dispatch.
        if (!bypassUiRefreshPosted.compareAndSet(false, true)) return
        val task = Runnable {
            // The flag is cleared before dispatching, so a notification that arrives during the
            // dispatch queues a fresh refresh instead of being lost.
            bypassUiRefreshPosted.set(false)
            dispatch(ctx, AntiblockVpnService.isRunning())
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run()
        else main.post(task)
    }

    /**
     * Запоминает состояние bypass; UI обновляется при изменении состояния
     * или не чаще раза в [BYPASS_PULSE_HEARTBEAT_MS].
     */
    fun notifyBypassActive(active: Boolean) {
        val fire: Boolean
        synchronized(bypassPulseLock) {
            val now = SystemClock.elapsedRealtime()
            val changed = bypassActive != active
            bypassActive = active
            fire = changed ||
                    (now - lastBypassPulseElapsedMs) >= BYPASS_PULSE_HEARTBEAT_MS
            // The timestamp only moves when a context exists. Without one, postUiRefresh returns
            // early, and the next call fires again instead of waiting out the heartbeat.
            if (fire && appContext != null) lastBypassPulseElapsedMs = now
        }
        // This is called outside the lock because on the main thread the refresh runs inline, and
        // the lock should not be held during listener callbacks.
        if (fire) postUiRefresh()
    }

    /** Открывает окно Smart Boost на 2,5 с и обновляет UI. */
    fun notifySmartBoost() {
        // For example, an elapsedRealtime of 100_000 gives a window until 102_500.
        smartBoostUntilElapsed = SystemClock.elapsedRealtime() + 2_500L
        postUiRefresh()
    }

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Визуальное состояние VPN:
     *  - service.running  -> включено ([Visual.ON]);
     *  - иначе connecting -> подключение ([Visual.CONNECTING]);
     *  - иначе            -> выключено   ([Visual.OFF]).
     */
    fun visual(serviceRunning: Boolean, connecting: Boolean): Visual = when {
        serviceRunning -> Visual.ON
        connecting -> Visual.CONNECTING
        else -> Visual.OFF
    }

    /** Уведомляет слушателей и виджет о состоянии VPN в главном потоке. */
    fun dispatch(ctx: Context, running: Boolean) {
        val app = ctx.applicationContext
        rememberContext(app)
        val task = Runnable {
            Log.i(TAG, "$BUILD_MARKER running=$running listeners=${listeners.size}")
            // The iteration runs over a snapshot of the list, so a listener may add or remove
            // listeners during its callback.
            for (listener in listeners) {
                // A throwing listener neither stops the remaining listeners nor the widget update.
                try {
                    listener.onVpnUiPulse(running)
                } catch (_: Exception) {
                }
            }
            try {
                AntiblockWidget.updateAll(app)
            } catch (_: Exception) {
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) task.run()
        else main.post(task)
    }

    enum class Visual { OFF, CONNECTING, ON }

    fun interface Listener {
        fun onVpnUiPulse(running: Boolean)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private const val TAG = "VpnUiPulse"
}

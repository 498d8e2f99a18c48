package app.vpn

import android.os.SystemClock

/** Idle watch of a connection: [reset] marks activity now. */
class ConnectionWatch {
    @Volatile var lastActivityMs = SystemClock.elapsedRealtime()

    fun reset() {
        lastActivityMs = SystemClock.elapsedRealtime()
    }
}

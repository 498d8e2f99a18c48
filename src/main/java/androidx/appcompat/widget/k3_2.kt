package androidx.appcompat.widget

import java.io.InterruptedIOException

/**
 * Scope of a network-bound white-entry probe: [g_3] is the Network its sockets bind to, [p] stops
 * the probe once the scope is cancelled or the thread interrupted, [j] marks the scope failed.
 */
class k3_2(@JvmField val g_3: Any?) {
    @Volatile var cancelled = false
    @Volatile var failure: String? = null
    /** The cipher holder when the class serves as a cipher pair. */
    @JvmField var i: Any? = null

    fun p() {
        if (cancelled || Thread.currentThread().isInterrupted) throw InterruptedIOException("probe scope cancelled")
    }

    fun j(reason: String) {
        if (failure == null) failure = reason
    }
}

package androidx.lifecycle

import java.io.Closeable

/** A deferred action chosen by [kind]; kind 10 closes [target] when its whitelist request ends. */
class j0_2(private val kind: Int, private val target: Any?) : () -> Unit {
    override fun invoke() {
        when (kind) {
            10 -> try { (target as Closeable).close() } catch (_: Exception) {}
        }
    }
}

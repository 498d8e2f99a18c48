package androidx.emoji2.text

import app.vpn.TvLayeredDiagnostic
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** A background step chosen by [kind]; kind 2 closes the layered diagnostic's sockets ([b] created, [a] published) and counts [c] down. */
class n_2(private val a: Any?, private val b: Any?, private val c: Any?, private val kind: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            2 -> TvLayeredDiagnostic.closeSockets(b as AtomicReference<Socket?>, a as AtomicReference<Socket?>, c as AtomicInteger)
        }
    }
}

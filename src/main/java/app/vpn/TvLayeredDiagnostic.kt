/*
 * Runs a layered connection diagnostic for one host and returns its log lines, with at most two
 * runs holding a slot at once. Each run takes a semaphore permit along with a counter that starts
 * at 2. releaseIfLast frees the permit only when that counter reaches zero. The caller's finally
 * block supplies one decrement, so the second must come from another call such as closeSockets.
 * Steps run through MeasureTask on a single-thread executor.
 */
package app.vpn

import androidx.emoji2.text.n_2
import androidx.lifecycle.j0_2
import java.io.EOFException
import java.io.InputStream
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.SocketFactory
import kotlin.jvm.internal.Ref

object TvLayeredDiagnostic {
    val diagnosticSlots = Semaphore(2)

    fun runDiagnostic(
        host: String,
        socketFactory: SocketFactory,
        probe: (Socket, Function1<*, *>, Function2<String, Any, *>) -> Unit,
    ): List<String> {
        // Does not block: when both slots are held, the host gets a single SKIP line instead of
        // waiting.
        if (!diagnosticSlots.tryAcquire()) {
            return listOf("$host: SKIP previous diagnostic still closing")
        }
        val logs = mutableListOf<String>()
        // The last of two decrements frees the diagnostic slot
        val permitsToRelease = AtomicInteger(2)
        val leaked = AtomicBoolean(false)
        val executor = Executors.newSingleThreadExecutor(LayeredIoThreadFactory(leaked, permitsToRelease))
        val socket = AtomicReference<Socket?>(null)
        val publishedSocket = AtomicReference<Socket?>(null)
        val registered = AtomicBoolean(false)
        try {
            val step = MeasureTask(executor, logs, host, registered, 2)
            step("SOCKET_CREATE", WorkerTask(socketFactory, socket, publishedSocket, registered))
            // checkNotNull throws if socket creation left no socket, and the catch turns that into
            // a FAIL setup line when nothing has been logged yet.
            probe(checkNotNull(socket.get()), DispatchLambda(publishedSocket, 2, registered), step)
        } catch (_: Exception) {
            if (logs.isEmpty()) logs += "$host: FAIL setup"
        } finally {
            // shutdownNow interrupts any step still running. When leaked is set, this caller skips
            // its own decrement.
            executor.shutdownNow()
            if (!leaked.get()) releaseIfLast(permitsToRelease)
            Thread(n_2(publishedSocket, socket, permitsToRelease, 2), "tv-layered-close").apply {
                isDaemon = true
                start()
            }
        }
        return logs
    }

    fun closeSockets(socket: AtomicReference<Socket?>, publishedSocket: AtomicReference<Socket?>, permitsToRelease: AtomicInteger) {
        try {
            val first = socket.get()
            runCatching { first?.close() }
            val cloned = publishedSocket.get()
            // The identity check keeps one socket from being closed twice. Close errors are
            // swallowed, so the release in finally still runs.
            if (first !== cloned) runCatching { cloned?.close() }
        } finally {
            releaseIfLast(permitsToRelease)
        }
    }

    fun releaseIfLast(permitsToRelease: AtomicInteger) {
        // Only the decrement that lands exactly on 0 releases a permit, so two calls from a start
        // of 2 free one permit. Any later call goes negative and releases nothing.
        if (permitsToRelease.decrementAndGet() == 0) diagnosticSlots.release()
    }

    fun addProbes(tempSocket: Socket, step: Function1<*, *>, probe: Function2<String, Any, *>) {
        val hostRef = Ref.ObjectRef<Socket>()
        probe("TLS_CERT_HOST", CancelCheck(tempSocket, hostRef, step, 3))
        probe("HTTP", j0_2(8, hostRef))
    }

    /**
     * Loops because read may return fewer bytes than asked for. A stream that ends early throws
     * EOFException instead of returning a partly filled array, and a size of 0 returns an empty
     * array.
     */
    fun readFully(input: InputStream, size: Int): ByteArray {
        val data = ByteArray(size)
        var offset = 0
        while (offset < size) {
            val read = input.read(data, offset, size - offset)
            if (read < 0) throw EOFException()
            offset += read
        }
        return data
    }
}

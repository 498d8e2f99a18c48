/*
 * Packs five background jobs into one callable. The kind value picks the job, and the four untyped
 * slots are cast to suit it: kind 0 pumps a stream into a websocket, 1 measures ping latency, 2
 * creates a socket, 3 restores a socket timeout, and any other kind downloads an update. The
 * secondary constructors fix the slot order for jobs 2 and 1. A slot of the wrong type fails with
 * ClassCastException only when the job runs.
 */
package app.vpn

import android.content.Context
import com.zalrotec.freeze.tv.TvMainActivity
import f.h_2
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import kotlin.jvm.internal.Ref

class WorkerTask(val stateA: Any?, val stateB: Any?, val stateC: Any?, val stateD: Any?, val kind: Int) : () -> Any? {
    /**
     * Stores the cancel flag first, so socket() reads it from stateA and reads the two references
     * from stateC and stateD.
     */
    constructor(socketFactory: SocketFactory, socket: AtomicReference<Socket?>, attempt: AtomicReference<Socket?>, cancelled: AtomicBoolean) : this(cancelled, socketFactory, socket, attempt, 2)

    internal constructor(scope: NetworkScope, ws: BinaryWebSocketClient, endpoint: RouteCandidate, sticky: StickyKey) : this(scope, endpoint, sticky, ws, 1)

    override operator fun invoke(): Any? = when (kind) { 0 -> repeat(); 1 -> trigger(); 2 -> socket(); 3 -> restoreTimeout(); else -> update() }

    // Pumps bytes from the input stream into the websocket until closed or the stream ends.
    private fun repeat() {
        val cancelled = stateA as AtomicBoolean
        val input = stateB as InputStream
        val codec = stateC as StreamCodec
        val ws = stateD as BinaryWebSocketClient
        // Reads up to 128 KiB per pass; copyOf(read) hands the codec only the bytes that were
        // actually read.
        val chunk = ByteArray(131072)
        try {
            while (!cancelled.get()) {
                val read = input.read(chunk)
                if (read <= 0) break
                val encoded = codec.payload.encode(chunk.copyOf(read))
                // The websocket is checked through isOpenFor after encoding and right before each
                // send.
                if (!isOpenFor(ws, cancelled)) break
                ws.send(codec.frame.encode(encoded))
            }
        } catch (e: Exception) {
            // any read or send failure just ends the pump
        } finally {
            // Setting the flag on every exit lets anything sharing it see that the pump has
            // stopped.
            cancelled.set(true)
            closeQuietly(ws)
        }
    }

    private fun restoreTimeout() {
        // Prefers the TLS socket and falls back to the plain one; if neither is set, the watch is
        // not reset either.
        var socket: Socket? = (stateA as Ref.ObjectRef<*>).element as SSLSocket?
        if (socket == null) socket = (stateB as Ref.ObjectRef<*>).element as Socket?
        if (socket != null) {
            (stateC as ConnectionWatch).reset()
            socket.soTimeout = TimeoutPolicy.socketTimeoutMs(stateD as TimeoutPolicy)
        }
    }

    private fun socket() {
        val factory = stateB as SocketFactory
        val socket = factory.createSocket()
        (stateC as AtomicReference<Socket?>).set(socket)
        (stateD as AtomicReference<Socket?>).set(socket)
        // Both references are set before this check, so a canceller can already reach the socket.
        // On cancel or interrupt the socket is closed and InterruptedException is thrown, but the
        // references still hold the closed socket.
        if ((stateA as AtomicBoolean).get() || Thread.currentThread().isInterrupted) { socket.close(); throw InterruptedException() }
        socket.soTimeout = 4000
    }

    private fun trigger() {
        val ws = stateD as BinaryWebSocketClient
        val key = stateA as NetworkScope
        var latency: Long? = null
        if (ws.isOpen() && !ws.closed.get()) {
            val pending = PongWait(System.nanoTime(), CountDownLatch(1))
            do {
                // Only one ping may be outstanding. If another ping is pending, the loop exits
                // with no latency; it retries only while the slot reads empty.
                if (ws.pendingPing.compareAndSet(null, pending)) {
                    // The finally block clears the slot only while it still holds this ping, never
                    // another caller's.
                    latency = try {
                        ws.sendPing()
                        // Waits at most 900 ms; a timeout or any send error gives a null latency.
                        if (pending.done.await(900, TimeUnit.MILLISECONDS)) pending.resultMs else null
                    } catch (e: Exception) { null } finally { while (!ws.pendingPing.compareAndSet(pending, null) && ws.pendingPing.get() === pending) {} }
                    break
                }
            } while (ws.pendingPing.get() == null)
        }
        // activeKey is checked again before the update, inside the lock, and before the diagnostic
        // update, so a scope switch part way through stops stale writes.
        if (latency != null && activeKey == key.key) {
            ws.latencyMs = latency
            val endpoint = stateB as RouteCandidate
            val sticky = stateC as StickyKey
            synchronized(lock) {
                if (activeKey == key.key) {
                    // Only an existing health entry for this sticky key and candidate is updated;
                    // none is created.
                    warmHealth[Pair(sticky, endpoint.candidateId)]?.let {
                        it.edgeRttMs = latency
                        it.updatedAtMs = System.currentTimeMillis()
                    }
                }
            }
            // The diagnostic is replaced only when its host, dc, media and scope all match this
            // probe.
            if (activeKey == key.key) diagnostic?.takeIf { it.host == endpoint.host && it.dc == sticky.dc && it.media == sticky.media && it.scope == key.operator }?.let {
                diagnostic = it.copy(edgeRttMs = latency, atMs = System.currentTimeMillis())
            }
        }
    }

    private fun update() {
        val context = stateA as Context
        val reference = stateB as WeakReference<TvMainActivity>
        val progress = stateC as WeakReference<h_2>
        val owner = stateD as TvMainActivity
        val outcome = Ref.ObjectRef<InstallOutcome>()
        outcome.element = InstallOutcome.FAILED
        fun finish(status: String) {
            TvMainActivity.updateRunning.set(false)
            TvMainActivity.updateStatus = status
            reference.get()?.runOnUiThread(TaskRunnable(reference, progress, owner, outcome))
        }
        var failure: String? = null
        try {
            outcome.element = UpdateChecker.downloadUpdate(context, DispatchLambda(reference, 5, progress))
        } catch (e: Exception) {
            // Sets the interrupt flag again, because it is clear once InterruptedException has
            // been thrown.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            failure = e.message ?: "не удалось скачать обновление"
        } finally { if (failure == null) finish(outcomeText(outcome.element)) }
        failure?.let { finish("Не удалось скачать обновление: $it") }
    }

    /**
     * Maps the outcome to status text; FAILED and any other unlisted outcome give the generic
     * download-failure text.
     */
    private fun outcomeText(outcome: InstallOutcome) = when (outcome) {
        InstallOutcome.READY_TO_INSTALL -> "Скачано и проверено"
        InstallOutcome.ALREADY_RUNNING -> "Загрузка уже выполняется"
        InstallOutcome.ALREADY_LATEST -> "Уже последняя версия"
        else -> "Не удалось скачать обновление"
    }
}

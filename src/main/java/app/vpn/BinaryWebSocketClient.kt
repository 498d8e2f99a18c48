/*
 * Wraps a WebSocket client that accepts only binary messages and puts each one on a bounded queue,
 * which a reader drains through pollFrame. On the library's callback thread, every binary frame is
 * copied and its size added to a running byte count. If that count or the queue would overflow,
 * the connection is closed; pollFrame subtracts the size again as frames leave. Text messages,
 * errors and remote closes all go through one close path guarded by the closed flag, which also
 * releases any thread waiting on an outstanding ping.
 */
package app.vpn

import java.net.URI
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ServerHandshake

/**
 * Requests the binary subprotocol in the handshake header and passes connectTimeoutMs on to the
 * library.
 */
internal class BinaryWebSocketClient(
    serverUri: URI,
    val frames: ArrayBlockingQueue<ByteArray>,
    connectTimeoutMs: Int
) : WebSocketClient(serverUri, Draft_6455(), Collections.singletonMap("Sec-WebSocket-Protocol", "binary"), connectTimeoutMs) {
    /**
     * Whichever of closeOnce or onClose first wins the compareAndSet runs the close-side work, so
     * that work happens at most once.
     */
    val closed = AtomicBoolean(false)
    val queuedBytes = AtomicLong(0L)
    /**
     * The pong handler and both close paths clear this with getAndSet, so only one of them counts
     * down a given ping's latch.
     */
    val pendingPing = AtomicReference<PongWait?>(null)
    val onClosed: LogTransform = LogTransform.DEFAULT
    @Volatile var closeReason: String = ""
    @Volatile var errorReason: String = ""
    @Volatile var latencyMs: Long = -1L
    @Volatile var startedAtMs: Long? = null

    init {
        connectionLostTimeout = 30
    }

    @Throws(InterruptedException::class)
    fun pollFrame(): ByteArray? {
        val frame = frames.poll(250, TimeUnit.MILLISECONDS)
        return if (frame == null) null else {
            // Reverses the size added in onMessage, so queuedBytes keeps matching the bytes still
            // waiting in the queue.
            queuedBytes.addAndGet(-frame.size.toLong())
            frame
        }
    }

    fun closeOnce(code: Int, reason: String) {
        if (closed.compareAndSet(false, true)) {
            val curPing = pendingPing.getAndSet(null)
            curPing?.done?.countDown()
            onClosed(this)
            try {
                close(code, reason)
            } catch (_: Exception) {}
        }
    }

    override fun onOpen(serverHandshake: ServerHandshake?) {}

    override fun onMessage(message: String?) {
        closeOnce(1003, "binary-required")
    }

    override fun onMessage(bytes: ByteBuffer?) {
        if (bytes != null) {
            val copy = ByteArray(bytes.remaining())
            bytes.get(copy)
            val size = copy.size.toLong()
            val currentSize = queuedBytes.addAndGet(size)
            // The size is added first and undone on overflow, so the check and the reservation are
            // one atomic step. For example, with 16777000 queued, a 300-byte frame gives 16777300;
            // the size is taken back out and the connection closes with 1009.
            if (currentSize > 16777216L) {
                queuedBytes.addAndGet(-size)
                closeOnce(1009, "backpressure-bytes")
                return
            }
            // Tries without blocking first, then waits up to 600 ms for the reader to free a slot.
            // The reserved bytes are released if both attempts fail.
            val offered = frames.offer(copy) || frames.offer(copy, 600, TimeUnit.MILLISECONDS)
            if (!offered) {
                queuedBytes.addAndGet(-size)
                closeOnce(1009, "backpressure-frames")
            }
        }
    }

    override fun onWebsocketPong(conn: WebSocket, f: Framedata?) {
        val curPing = pendingPing.getAndSet(null) ?: return
        val elapsed = (System.nanoTime() - curPing.startedNanos) / 1_000_000L
        curPing.resultMs = elapsed
        curPing.done.countDown()
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        if (!closed.compareAndSet(false, true)) return
        val curPing = pendingPing.getAndSet(null)
        curPing?.done?.countDown()
        onClosed(this)
    }

    override fun onError(ex: Exception?) {
        closeOnce(1011, "upstream-error")
    }
}

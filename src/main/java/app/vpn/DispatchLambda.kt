package app.vpn

import android.content.Context
import androidx.appcompat.widget.k3_2
import app.common.Holder
import app.tv.ui.GuardedRunnable
import com.zalrotec.freeze.tv.TvMainActivity
import j4.g_2
import java.lang.ref.WeakReference
import java.net.Socket
import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import kotlin.jvm.internal.Lambda

/** One-argument function whose body is chosen by [superType]; [first] and [second] are its captured values. */
class DispatchLambda(val first: Any?, val superType: Int, val second: Any?) : Lambda<Any?>(1), (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        return when (superType) {
            0 -> {
                // Probes the candidate's uri.
                val candidate = p1 as Candidate
                val context = first as Context
                HistoryTapProbe.probe(
                    System.currentTimeMillis(), context, candidate.uri, second as String?
                )
            }
            1 -> {
                // Runs a chunk through the cipher, then through the wrapped transform.
                val chunk = p1 as ByteArray
                val delegate = first as AesCtrCipher
                val cipher = ((second as k3_2).i as Holder).value as Cipher
                // update may return null when no output is ready; an empty array is passed on
                // instead.
                val updated = cipher.update(chunk) ?: ByteArray(0)
                delegate.transform(updated)
            }
            2 -> {
                // Registers the socket; closes it at once if cancellation already happened.
                val sock = p1 as Socket
                val socketRef = first as AtomicReference<Socket>
                // The socket is stored before the flag is read. If the flag is already set, the
                // socket is closed and InterruptedException aborts the caller.
                socketRef.set(sock)
                val raced = second as AtomicBoolean
                if (raced.get()) {
                    sock.close()
                    throw InterruptedException()
                }
                Unit
            }
            3 -> {
                // Stores a redacted log line; mirrors it to the shared log when it comes from the current process.
                val line = p1 as String
                val logRing = first as ConcurrentLinkedDeque<String>
                // The line is cut to 1200 chars before redaction and before it is stored.
                val redacted = LogRedactor.redact(line.take(1200))
                logRing.add(redacted)
                val activeProcess = second as Process?
                if (VpnState.process === activeProcess) {
                    if (AuthHelper.loggedIn && AuthHelper.isDev) {
                        val logLines = VpnState.logLines
                        val redactedForUi = LogRedactor.redact(redacted.take(1200))
                        logLines.add(redactedForUi)
                        // The shared log keeps the newest 600 lines; the local ring below keeps
                        // 200.
                        while (logLines.size > 600) logLines.pollFirst()
                    }
                }
                while (logRing.size > 200) logRing.pollFirst()
                Unit
            }
            4 -> {
                // Releases the key only if it is still held by this owner.
                val owner = p1 as ResourceOwner
                val registry = first as Holder
                val key = second as ResourceKey
                // Check and removal share the registry lock, so a key taken over by another owner
                // is never removed here.
                synchronized(registry) {
                    val owners = registry.value as HashMap<Any?, Any?>
                    if (owners[key] === owner) {
                        owners.remove(key)
                    }
                }
                Unit
            }
            else -> {
                // Publishes progress text and updates the screen on the UI thread.
                val progress = p1 as String
                // progressText is set even when the activity is gone or finishing; only the screen
                // update is skipped.
                TvMainActivity.progressText = progress
                val activity = (first as WeakReference<*>).get() as TvMainActivity?
                if (activity != null) {
                    val update = g_2(second as WeakReference<*>, 9, progress)
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        activity.runOnUiThread(GuardedRunnable(activity, update, 1))
                    }
                }
                Unit
            }
        }
    }
}

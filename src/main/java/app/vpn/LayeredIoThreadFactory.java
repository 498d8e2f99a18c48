/*
 * Creates daemon threads named tv-layered-io and sets a shared flag when asked for one, so the
 * owner can tell that at least one thread has been requested.
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class LayeredIoThreadFactory implements ThreadFactory {
    public final AtomicBoolean started;
    public final AtomicInteger threadCounter;

    public LayeredIoThreadFactory(AtomicBoolean atomicBoolean, AtomicInteger atomicInteger) {
        this.started = atomicBoolean;
        this.threadCounter = atomicInteger;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // The flag is set on every call, not only the first, so it only records that some thread
        // was made.
        this.started.set(true);
        Thread thread = new Thread(new androidx.activity.q_2(runnable, 11, this.threadCounter), "tv-layered-io");
        // Daemon status lets the process exit without waiting for these threads to finish.
        thread.setDaemon(true);
        return thread;
    }
}

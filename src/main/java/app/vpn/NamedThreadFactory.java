/*
 * ThreadFactory whose integer kind, set in the constructor, selects a fixed thread name from
 * sixteen known values or a fallback name. Every thread it returns wraps the given runnable and is
 * marked daemon. None of these threads is started, so the executor or caller that owns the factory
 * must start it. No priority, group or uncaught-exception handler is set, so those keep the values
 * Thread gives by default.
 */
package app.vpn;

import com.zalrotec.freeze.remote.AntiblockVpnService;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Fixed at construction, this value decides the name of every thread the factory makes: 0 to
     * 15 each have their own name, and any other value uses the fallback.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Each call creates a new thread and adds no counter to the name, so all threads from one
        // factory share the same name in thread dumps and logs.
        switch (kind) {
            case 0:
                {
                    AtomicReference pendingStartLatch = AntiblockVpnService.pendingStartLatch;
                    Thread thread = new Thread(runnable, "vpn-restart");
                    // Daemon threads do not keep the process alive, so work running on them can be
                    // cut off when the runtime exits.
                    thread.setDaemon(true);
                    return thread;
                }
            case 1:
                {
                    Thread thread = new Thread(runnable, "auto-exit-https");
                    thread.setDaemon(true);
                    return thread;
                }
            case 2:
                {
                    Thread thread = new Thread(runnable, "white-v53-wave");
                    thread.setDaemon(true);
                    return thread;
                }
            case 3:
                {
                    Thread thread = new Thread(runnable, "white-fast-failover");
                    thread.setDaemon(true);
                    return thread;
                }
            case 4:
                {
                    Thread thread = new Thread(runnable, "discord-direct");
                    thread.setDaemon(true);
                    return thread;
                }
            case 5:
                {
                    Thread thread = new Thread(runnable, "tv-layered-probe");
                    thread.setDaemon(true);
                    return thread;
                }
            case 6:
                {
                    Thread thread = new Thread(runnable, "instagram-direct");
                    thread.setDaemon(true);
                    return thread;
                }
            case 7:
                {
                    Thread thread = new Thread(runnable, "physical-http");
                    thread.setDaemon(true);
                    return thread;
                }
            case 8:
                {
                    Thread thread = new Thread(runnable, "tg-novps-dns-cb");
                    thread.setDaemon(true);
                    return thread;
                }
            case 9:
                {
                    Thread thread = new Thread(runnable, "uid-lane-mux");
                    thread.setDaemon(true);
                    return thread;
                }
            case 10:
                {
                    Thread thread = new Thread(runnable, "sidecar-reap");
                    thread.setDaemon(true);
                    return thread;
                }
            case 11:
                {
                    Thread thread = new Thread(runnable, "warp-reg");
                    thread.setDaemon(true);
                    return thread;
                }
            case 12:
                {
                    Thread thread = new Thread(runnable, "whatsapp-direct");
                    thread.setDaemon(true);
                    return thread;
                }
            case 13:
                {
                    Thread thread = new Thread(runnable, "whitelist-http");
                    thread.setDaemon(true);
                    return thread;
                }
            case 14:
                {
                    Thread thread = new Thread(runnable, "whitelist-http-close");
                    thread.setDaemon(true);
                    return thread;
                }
            case 15:
                {
                    Thread thread = new Thread(runnable, "wl-dns");
                    thread.setDaemon(true);
                    return thread;
                }
            // Negative kinds and kinds above 15 end up here; for example, kind 16 or kind -1 gives
            // "wl-probe".
            default:
                {
                    Thread thread = new Thread(runnable, "wl-probe");
                    thread.setDaemon(true);
                    return thread;
                }
        }
    }
}

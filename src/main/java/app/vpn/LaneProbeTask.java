/*
 * Callable that runs one SOCKS HTTP probe against the target's host and path with the stored
 * index, flags, timeout and cache. It returns the host paired with the probe result.
 */
package app.vpn;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;

public final class LaneProbeTask implements Callable {
    public final ProbeTarget2 config;
    public final int index;
    public final int flags;
    public final long timeoutMs;
    public final androidx.emoji2.text.r_2 cache;

    public LaneProbeTask(ProbeTarget2 config, int index, int flags, long timeoutMs, androidx.emoji2.text.r_2 cache) {
        this.config = config;
        this.index = index;
        this.flags = flags;
        this.timeoutMs = timeoutMs;
        this.cache = cache;
    }

    @Override
    public final Object call() {
        ProbeTarget2 target = this.config;
        String host = target.host;
        ConcurrentHashMap recentEndpoints = WhitelistProbe.INSTANCE.getRecentEndpoints();
        ProbeOut probe = WhitelistProbe.INSTANCE.socksHttpProbe(host, target.path, index, flags, timeoutMs, cache);
        // Pairing the result with the host lets a caller that gathers many task results match each
        // one to its target.
        return new Pair(host, probe);
    }
}

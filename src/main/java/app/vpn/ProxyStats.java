/*
 * Keeps process-wide counters and status strings for a local proxy listener and its DNS handling,
 * all in static fields that any thread can update without a lock. AtomicLong counters cover
 * accepted and active connections, routed traffic per lane, desync counts, connect attempts
 * against capacity, DNS queries and outcomes, rejections and failures. Volatile strings record the
 * listener state, the last route and the last DNS event. statusSummary reads each value once and
 * joins them into a single diagnostic line.
 */
package app.vpn;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public final class ProxyStats {
    public static final AtomicLong accepted;
    /**
     * A concurrent key set and a concurrent map, which allow adds and lookups from many threads at
     * once. statusSummary reads neither of them.
     */
    public static final ConcurrentHashMap.KeySetView knownHosts;
    public static final ConcurrentHashMap hostCache;
    public static final AtomicLong active;
    public static final AtomicLong connectAttempts;
    public static final AtomicLong connectCapacity;
    public static final AtomicLong dnsCacheHits;
    public static final AtomicLong dnsQueries;
    public static final AtomicLong dnsUpstream;
    public static final ProxyStats INSTANCE = new ProxyStats();
    public static final AtomicLong n443Routed;
    public static final AtomicLong n5222Routed;
    public static final AtomicLong rejected;
    public static final AtomicLong slots;
    public static final AtomicLong splitDesync;
    public static final AtomicLong tls443Routed;
    public static final AtomicLong tlsOobDesync;
    public static final AtomicLong dropped;
    public static final AtomicLong failureCount;

    /**
     * generation is volatile but not atomic. Writers that increment it must take turns, or two
     * increments can collapse into one.
     */
    public static volatile long generation;
    public static volatile String listenerState;

    public static final AtomicLong failures;

    public static volatile String lastRoute;
    public static volatile String dnsLast;

    static {
        new Semaphore(24);
        Executors.newCachedThreadPool(new NamedThreadFactory(12));
        knownHosts = ConcurrentHashMap.newKeySet();
        hostCache = new ConcurrentHashMap();
        accepted = new AtomicLong();
        active = new AtomicLong();
        slots = new AtomicLong();
        tls443Routed = new AtomicLong();
        n443Routed = new AtomicLong();
        n5222Routed = new AtomicLong();
        splitDesync = new AtomicLong();
        tlsOobDesync = new AtomicLong();
        connectAttempts = new AtomicLong();
        connectCapacity = new AtomicLong();
        dnsQueries = new AtomicLong();
        dnsCacheHits = new AtomicLong();
        dnsUpstream = new AtomicLong();
        dropped = new AtomicLong();
        failures = new AtomicLong();
        rejected = new AtomicLong();
        failureCount = new AtomicLong();
        // The initial strings let statusSummary print readable text before any listener start,
        // connection or DNS lookup has happened.
        listenerState = "stopped";
        lastRoute = "none";
        dnsLast = "not-run";
    }

    public static String statusSummary() {
        // Each field is read separately, so the line is not an atomic snapshot. A connection
        // accepted mid-read can appear in accept but not yet in active.
        String state = listenerState;
        long gen = generation;
        long acceptCount = accepted.get();
        long activeCount = active.get();
        long tls443 = tls443Routed.get();
        long n443 = n443Routed.get();
        long n5222 = n5222Routed.get();
        long split = splitDesync.get();
        long tlsOob = tlsOobDesync.get();
        long connects = connectAttempts.get();
        long capacity = connectCapacity.get();
        long dns = dnsQueries.get();
        long cacheHits = dnsCacheHits.get();
        long upstream = dnsUpstream.get();
        long drops = dropped.get();
        long dnsFails = failures.get();
        long rejects = rejected.get();
        long fails = failureCount.get();
        long slotCount = slots.get();
        String route = lastRoute;
        String lastDns = dnsLast;
        StringBuilder sb = new StringBuilder();
        sb.append("listener=");
        // The listener text is a fixed literal that never changes with state. The live state comes
        // from listenerState, which is appended right after it.
        sb.append("DOWN:10831");
        sb.append(" state=");
        sb.append(state);
        sb.append(" gen=");
        sb.append(gen);
        sb.append(" accept=");
        sb.append(acceptCount);
        sb.append(" active=");
        sb.append(activeCount);
        sb.append(" route=tls443:");
        sb.append(tls443);
        sb.append(",n443:");
        sb.append(n443);
        sb.append(",n5222:");
        sb.append(n5222);
        sb.append(" desync=split:");
        sb.append(split);
        sb.append(",tlsOob:");
        sb.append(tlsOob);
        // Prints connect attempts and capacity as a ratio, e.g. connect=7/10.
        sb.append(" connect=");
        sb.append(connects);
        sb.append("/");
        sb.append(capacity);
        // The DNS block groups queries, cache hits, upstream lookups, drops and failures, e.g.
        // dns=40,cache:25,us:15,drop:0,fail:0. The separate fail= further on comes from
        // failureCount, not from failures.
        sb.append(" dns=");
        sb.append(dns);
        sb.append(",cache:");
        sb.append(cacheHits);
        sb.append(",us:");
        sb.append(upstream);
        sb.append(",drop:");
        sb.append(drops);
        sb.append(",fail:");
        sb.append(dnsFails);
        sb.append(" reject=");
        sb.append(rejects);
        sb.append(" fail=");
        sb.append(fails);
        sb.append(" slots=");
        sb.append(slotCount);
        sb.append(" last=");
        sb.append(route);
        sb.append(" dnsLast=");
        sb.append(lastDns);
        // A fixed bracketed tag ends every summary, whatever the counters hold.
        sb.append(" [20261102-APK-WA-DNS-SEND-FIX-V4|20261104-APK-WA-MEDIA-CDN-DIRECT-V1]");
        return sb.toString();
    }
}

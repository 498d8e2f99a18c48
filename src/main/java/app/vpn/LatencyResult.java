/*
 * Immutable pair of a success flag and a latency in milliseconds, compared on both fields with a
 * matching hashCode.
 */
package app.vpn;

public final class LatencyResult {
    public final boolean ok;
    public final long latencyMs;

    public LatencyResult(boolean ok, long latencyMs) {
        this.ok = ok;
        this.latencyMs = latencyMs;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatencyResult)) return false;
        LatencyResult that = (LatencyResult) o;
        if (this.ok != that.ok) return false;
        if (this.latencyMs != that.latencyMs) return false;
        return true;
    }

    public int hashCode() {
        int result = Boolean.hashCode(ok);
        // Folds the long's high 32 bits into the low ones, the same value Long.hashCode gives, so
        // large latencies still spread across hashes.
        result = 31 * result + (int)(latencyMs ^ (latencyMs >>> 32));
        return result;
    }

    public String toString() { return "Result(ok=" + ok + ", latencyMs=" + latencyMs + ")"; }

}

/*
 * Immutable settings for one mode: a minimum interval in minutes, a local-primary preference, a
 * total time cap and a per-source timeout, with value equality over all four.
 */
package app.vpn;

public final class ModeConfig {
    public final int minIntervalMin;
    public final boolean preferLocalPrimary;
    public final long maxTotalMs;
    public final int perSourceTimeoutMs;

    public ModeConfig(int minIntervalMin, boolean preferLocalPrimary, long maxTotalMs, int perSourceTimeoutMs) {
        this.minIntervalMin = minIntervalMin;
        this.preferLocalPrimary = preferLocalPrimary;
        this.maxTotalMs = maxTotalMs;
        this.perSourceTimeoutMs = perSourceTimeoutMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ModeConfig) {
                ModeConfig other = (ModeConfig) o;
                if (minIntervalMin == other.minIntervalMin && preferLocalPrimary == other.preferLocalPrimary
                        && maxTotalMs == other.maxTotalMs && perSourceTimeoutMs == other.perSourceTimeoutMs) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A literal true is mixed in between minIntervalMin and preferLocalPrimary; it is the same
        // for every instance and has no matching field.
        int minHash = androidx.activity.n_2.c(androidx.activity.n_2.c(Integer.hashCode(minIntervalMin) * 31, 31, true), 31, preferLocalPrimary);
        int maxTotalHash = androidx.activity.n_2.d(maxTotalMs, minHash, 31);
        return Integer.hashCode(perSourceTimeoutMs) + maxTotalHash;
    }

    @Override
    public final String toString() {
        // forceAllSources is printed as a constant true, not read from a field, and equals does
        // not consider it.
        return "Mode(minIntervalMin=" + minIntervalMin + ", forceAllSources=true, preferLocalPrimary=" + preferLocalPrimary + ", maxTotalMs=" + maxTotalMs
                + ", perSourceTimeoutMs=" + perSourceTimeoutMs + ")";
    }
}

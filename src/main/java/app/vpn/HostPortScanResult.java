/*
 * Holds the tallies of one port scan against a host: how many ports were probed and how many came
 * back open, refused, timed out or errored. Equality, hashing and the string form all cover the
 * same five counts, so two results with equal numbers behave as the same value in sets and maps.
 */
package app.vpn;

import androidx.activity.n_2;

public final class HostPortScanResult {
    public final int errorCount;
    public final int openCount;
    public final int probedPorts;
    public final int refusedCount;
    public final int timeoutCount;

    /**
     * Counts arrive in the order probed, open, refused, timeout, error. Nothing here checks that
     * the four outcome counts add up to probedPorts.
     */
    public HostPortScanResult(int probedPorts, int openCount, int refusedCount, int timeoutCount, int errorCount) {
        this.probedPorts = probedPorts;
        this.openCount = openCount;
        this.refusedCount = refusedCount;
        this.timeoutCount = timeoutCount;
        this.errorCount = errorCount;
    }

    /**
     * Compares the fields one by one and returns false at the first mismatch. The final
     * error-count comparison decides the result when all the others agree.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostPortScanResult)) {
            return false;
        }
        HostPortScanResult hostPortScanResult = (HostPortScanResult) obj;
        if (this.probedPorts != hostPortScanResult.probedPorts) {
            return false;
        }
        if (this.openCount != hostPortScanResult.openCount) {
            return false;
        }
        if (this.refusedCount != hostPortScanResult.refusedCount) {
            return false;
        }
        if (this.timeoutCount != hostPortScanResult.timeoutCount) {
            return false;
        }
        return this.errorCount == hostPortScanResult.errorCount;
    }

    public final int hashCode() {
        return Integer.hashCode(this.errorCount) + n_2.b(this.timeoutCount, n_2.b(this.refusedCount, n_2.b(this.openCount, Integer.hashCode(this.probedPorts) * 31, 31), 31), 31);
    }

    public final String toString() {
        int probed = this.probedPorts;
        int open = this.openCount;
        int refused = this.refusedCount;
        int timeouts = this.timeoutCount;
        int errors = this.errorCount;
        // The printed prefix is ExitHostPortScan, not the class name, so log searches for these
        // results must use that text.
        StringBuilder builder = n_2.q("ExitHostPortScan(probedPorts=", probed, ", openCount=", open, ", refusedCount=");
        builder.append(refused);
        builder.append(", timeoutCount=");
        builder.append(timeouts);
        builder.append(", errorCount=");
        builder.append(errors);
        builder.append(")");
        return builder.toString();
    }
}

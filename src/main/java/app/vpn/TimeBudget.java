/*
 * Holds a per-test timeout as int milliseconds and an overall sidecar budget as long milliseconds.
 * Cooldown reads the sidecar budget to decide whether to skip a rerun.
 */
package app.vpn;

public final class TimeBudget {
    public final int perTestTimeoutMs;
    public final long sidecarBudgetMs;

    /**
     * The constructor takes the sidecar budget first, while toString prints the per-test timeout
     * first under the name Plan.
     */
    public TimeBudget(long sidecarBudgetMs, int perTestTimeoutMs) {
        this.perTestTimeoutMs = perTestTimeoutMs;
        this.sidecarBudgetMs = sidecarBudgetMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeBudget)) {
            return false;
        }
        TimeBudget plan = (TimeBudget) obj;
        if (this.perTestTimeoutMs != plan.perTestTimeoutMs) {
            return false;
        }
        return this.sidecarBudgetMs == plan.sidecarBudgetMs;
    }

    public final int hashCode() {
        // Combines both fields, matching equals, so equal budgets always hash alike.
        return Long.hashCode(this.sidecarBudgetMs) + (Integer.hashCode(this.perTestTimeoutMs) * 31);
    }

    public final String toString() {
        return "Plan(perTestTimeoutMs=" + this.perTestTimeoutMs + ", sidecarBudgetMs=" + this.sidecarBudgetMs + ")";
    }
}

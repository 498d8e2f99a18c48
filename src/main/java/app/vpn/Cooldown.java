/*
 * Records a start time on construction and later decides whether a guarded task should run, by
 * pairing a boolean condition with the sidecar budget of a TimeBudget.
 */
package app.vpn;

import android.os.SystemClock;

public final class Cooldown {
    public final ResolverTask condition;
    public final TimeBudget plan;
    public final long startedAt;

    public Cooldown(TimeBudget timeBudget, ResolverTask resolverTask) {
        this.plan = timeBudget;
        this.condition = resolverTask;
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so changes to the
        // wall clock cannot shorten or stretch the window.
        this.startedAt = SystemClock.elapsedRealtime();
    }

    // Runs unless the condition holds and the sidecar budget has not yet elapsed.
    public final boolean shouldRun() {
        if ((Boolean) this.condition.invoke()) {
            long now = SystemClock.elapsedRealtime();
            long startedAt = this.startedAt;
            // The now >= startedAt test keeps a negative difference from counting as inside the
            // window. With a 5000 ms budget and the condition true, a call 3000 ms after
            // construction returns false and a call at 6000 ms returns true.
            if (now >= startedAt && now - startedAt < this.plan.sidecarBudgetMs) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Holds three candidate lists, selected, deferred and skipped, and compares, hashes and prints by
 * their contents.
 */
package app.vpn;

import java.util.List;

public final class DiverseProofBatch {
    /**
     * Declared as Object, but the only constructor sets it from a List argument, which is why
     * getSelected can cast it back.
     */
    public final Object batch;
    public final List<Candidate> deferred;
    public final Object skippedFailed;

    public DiverseProofBatch(List<Candidate> batch, List<Candidate> deferred, List<Candidate> skippedFailed) {
        this.batch = batch;
        this.deferred = deferred;
        this.skippedFailed = skippedFailed;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof DiverseProofBatch) {
                DiverseProofBatch other = (DiverseProofBatch) o;
                // A null list makes equals and hashCode throw NullPointerException, so callers
                // must pass non-null lists.
                if (batch.equals(other.batch) && deferred.equals(other.deferred) && skippedFailed.equals(other.skippedFailed)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int batchHash = batch.hashCode() * 31;
        int deferredHash = (deferred.hashCode() + batchHash) * 31;
        return skippedFailed.hashCode() + deferredHash;
    }

    @Override
    public final String toString() {
        return "DiverseProofBatch(batch=" + batch + ", deferred=" + deferred + ", skippedFailed=" + skippedFailed + ")";
    }

    /**
     * Unchecked cast of the stored batch; the element type is not checked at run time.
     */
    public List<Candidate> getSelected() {
        return (List<Candidate>) this.batch;
    }

    public List<Candidate> getSkipped() {
        return (List<Candidate>) this.skippedFailed;
    }
}

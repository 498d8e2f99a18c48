/*
 * Reports the outcome of refreshing a pool: its resulting size, whether a fetch happened, whether
 * the content changed, and counts of fresh and newly added entries. Value equality and hashing
 * over all five fields let callers compare two refresh results directly or use them as keys.
 */
package app.vpn;

import androidx.activity.n_2;

public final class PoolRefreshResult {
    public final int addedCount;
    public final boolean contentChanged;
    public final boolean fetched;
    public final int freshCount;
    public final int poolSize;

    /**
     * Arguments arrive as size, fetched, changed, fresh, added. The two booleans sit next to each
     * other, so passing them in swapped order still compiles and yields a different result.
     */
    public PoolRefreshResult(int poolSize, boolean fetched, boolean contentChanged, int freshCount, int addedCount) {
        this.poolSize = poolSize;
        this.fetched = fetched;
        this.contentChanged = contentChanged;
        this.freshCount = freshCount;
        this.addedCount = addedCount;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PoolRefreshResult)) {
            return false;
        }
        PoolRefreshResult result = (PoolRefreshResult) obj;
        if (this.poolSize != result.poolSize) {
            return false;
        }
        if (this.fetched != result.fetched) {
            return false;
        }
        if (this.contentChanged != result.contentChanged) {
            return false;
        }
        if (this.freshCount != result.freshCount) {
            return false;
        }
        return this.addedCount == result.addedCount;
    }

    public final int hashCode() {
        return Integer.hashCode(this.addedCount) + n_2.b(this.freshCount, n_2.c(n_2.c(Integer.hashCode(this.poolSize) * 31, 31, this.fetched), 31, this.contentChanged), 31);
    }

    public final String toString() {
        // Fields print in constructor order, for example PoolRefreshResult(poolSize=12,
        // fetched=true, contentChanged=false, freshCount=3, addedCount=0).
        return "PoolRefreshResult(poolSize=" + this.poolSize + ", fetched=" + this.fetched + ", contentChanged=" + this.contentChanged
                + ", freshCount=" + this.freshCount + ", addedCount=" + this.addedCount + ")";
    }
}

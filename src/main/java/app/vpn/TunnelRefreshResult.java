/*
 * Immutable result of a tunnel refresh: pool size plus refreshed and content-changed flags,
 * compared on all three with a matching hashCode and a readable toString.
 */
package app.vpn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TunnelRefreshResult {
    public final int poolSize;
    public final boolean refreshed;
    public final boolean contentChanged;


    /**
     * Parameters map by position: i to poolSize, bl to refreshed, bl2 to contentChanged.
     */
    public TunnelRefreshResult(int i, boolean bl, boolean bl2) {

        this.poolSize = i;
        this.refreshed = bl;
        this.contentChanged = bl2;
    }

    public final @NonNull
    String toString() {
        StringBuilder sb = new StringBuilder("TunnelRefreshResult(poolSize=");
        sb.append(this.poolSize);
        sb.append(", refreshed=");
        sb.append(this.refreshed);
        sb.append(", contentChanged=");
        sb.append(this.contentChanged);
        sb.append(")");
        return sb.toString();
    }

    public final int hashCode() {
        // Passes the pool size hash times 31, the multiplier 31 and the refreshed flag to n_2.c,
        // then adds contentChanged's Boolean hash; a field added to equals must be added here too.
        return Boolean.hashCode(this.contentChanged) + androidx.activity.n_2.c(Integer.hashCode(this.poolSize) * 31, 31, this.refreshed);
    }

    public final boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof TunnelRefreshResult)) {
            return false;
        }
        TunnelRefreshResult tunnelRefreshResult = (TunnelRefreshResult) object;
        if (this.poolSize != tunnelRefreshResult.poolSize) {
            return false;
        }
        if (this.refreshed != tunnelRefreshResult.refreshed) {
            return false;
        }
        return this.contentChanged == tunnelRefreshResult.contentChanged;
    }


}

/*
 * Immutable set of five connection options; the two-argument constructor decodes a bit mask and
 * delegates to the full constructor.
 */
package app.vpn;

import androidx.annotation.Nullable;

public final class ConnectOptions {
    public final boolean strict;
    public final @Nullable Integer port;
    public final @Nullable Integer fallbackPort;
    public final boolean forceRefresh;
    public final @Nullable Integer limit;

    /** Mask bit 4 drops the fallback port, bit 8 turns on force refresh; the rest stay off or null. */
    public ConnectOptions(int i, @Nullable Integer num) {
        // Example: i = 12, num = 443 gives fallbackPort null and forceRefresh true; i = 1 acts
        // like i = 0, keeping 443 with forceRefresh false, since other bits are ignored.
        this(false, null, (i & 4) != 0 ? null : num, (i & 8) != 0, null);
    }

    public final @Nullable Integer getLimit() {
        return this.limit;
    }

    public final @Nullable Integer getFallbackPort() {
        return this.fallbackPort;
    }

    public ConnectOptions(boolean z, @Nullable Integer num, @Nullable Integer num2, boolean z2, @Nullable Integer num3) {
        this.strict = z;
        this.port = num;
        this.fallbackPort = num2;
        this.forceRefresh = z2;
        this.limit = num3;
    }
}

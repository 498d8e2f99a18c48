package app.vpn;

import q3.i_2;
import x3.a_2;

/**
 * The entries list is built once from values(), in declaration order.
 */
public enum TaskOutcome {
    COMPLETE,
    DEADLINE,
    CANCELLED,
    STALE,
    BUSY;

    private static final a_2 entries = i_2.l(values());

    public static a_2 getEntries() {
        return entries;
    }
}

/*
 * Four verdicts, two accepting and two rejecting; getEntries returns a Kotlin list of them built
 * once when the class loads.
 */
package app.vpn;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AcceptDecision {
    ACCEPT_STRICT,
    ACCEPT_SOFT_WHITE_DIRECT,
    REJECT_CHAIN_PARTIAL,
    REJECT_UNSTABLE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

/*
 * Enumerates how a task can end: completed, hit its deadline, cancelled, found stale, or refused
 * as busy. The entries are cached once at class load.
 */
package app.vpn;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum TaskOutcome {
    COMPLETE,
    DEADLINE,
    CANCELLED,
    STALE,
    BUSY;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

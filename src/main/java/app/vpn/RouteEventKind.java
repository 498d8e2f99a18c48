/*
 * Twelve kinds of route event, ranging from ignored and recorded through readiness, restores and
 * caps; getEntries returns a Kotlin list built once.
 */
package app.vpn;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RouteEventKind {
    IGNORED,
    RECORDED,
    READY,
    PROMOTE_READY,
    DNS,
    PROXY,
    RESTORED,
    DROPPED_PROXY,
    RESTORED_MAX_HOLD,
    EXTENDED,
    CAPPED,
    SKIPPED;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

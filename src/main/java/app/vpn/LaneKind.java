/*
 * Two kinds of lane; getEntries returns a Kotlin entries list created once at class load.
 */
package app.vpn;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LaneKind {
    PHYSICAL,
    XRAY_SOCKS;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

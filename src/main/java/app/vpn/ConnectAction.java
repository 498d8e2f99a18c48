/*
 * Lists the three choices for handling a connection request (reuse, wait or dial) and exposes them
 * through an entries list built once at class load.
 */
package app.vpn;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum ConnectAction {
    REUSE,
    WAIT,
    DIAL;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

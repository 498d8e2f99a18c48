/*
 * Lists the seven lanes a connection can be routed through, ranging from DNS and local paths to
 * direct, chained, manual and stay-put choices. The entries are cached once at class load.
 */
package app.vpn;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum RouteLane {
    DNS_LANE,
    NOVPS_LOCAL,
    VPS_DIRECT,
    CHAIN_WHITE,
    SAFE_DIRECT,
    MANUAL,
    STAY;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

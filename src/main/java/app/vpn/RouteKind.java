/*
 * Seven route kind constants; getEntries lists them as Kotlin EnumEntries, and their ordinals 0 to
 * 6 index the RouteKind table in SwitchMaps.
 */
package app.vpn;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RouteKind {
    DIRECT,
    TUN_DIRECT,
    PROXY,
    PROXY_DNS,
    DIRECT_DNS,
    WARP,
    WARP_DNS;


    public static @NonNull
    EnumEntries<RouteKind> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}

/*
 * Six stop reason constants, from NONE through PREFLIGHT_FAILED; getEntries returns them as Kotlin
 * EnumEntries in declaration order.
 */
package app.vpn;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StopReason {
    NONE,
    CANCELLED,
    START_FAILED,
    ROUTE_CHANGED,
    LIVE_PROBE_FAILED,
    PREFLIGHT_FAILED;

    public static @NonNull
    EnumEntries<StopReason> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}

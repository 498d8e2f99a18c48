/*
 * Four service state constants, UNKNOWN, OFF, ACTIVE and STRICT_PENDING; getEntries lists them as
 * Kotlin EnumEntries in that order.
 */
package app.vpn;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceState {
    UNKNOWN,
    OFF,
    ACTIVE,
    STRICT_PENDING;

    public static @NonNull
    EnumEntries<ServiceState> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}

/*
 * Four probe outcome constants, OPEN, REFUSED, TIMEOUT and ERROR; getEntries lists them as Kotlin
 * EnumEntries in that order.
 */
package app.vpn;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ProbeResult {
    OPEN,
    REFUSED,
    TIMEOUT,
    ERROR;


    public static @NonNull
    EnumEntries<app.vpn.ProbeResult> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}

/*
 * Two routing decision constants, DIRECT and BYPASS; getEntries returns them as Kotlin EnumEntries
 * in declaration order.
 */
package app.vpn;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RouteDecision {
    DIRECT,
    BYPASS;


    public static @NonNull
    EnumEntries<RouteDecision> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}

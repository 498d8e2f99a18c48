/*
 * Two tunnel backend constants, OBJECT_STORAGE then VPS_TUNNEL; getEntries returns them as Kotlin
 * EnumEntries in declaration order.
 */
package app.vpn;

import androidx.annotation.NonNull;

public enum TunnelBackend {
    OBJECT_STORAGE,
    VPS_TUNNEL;

    public static @NonNull
    kotlin.enums.EnumEntries<TunnelBackend> getEntries() {
        return $ENTRIES;
    }

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}

/*
 * Four proxy mode constants, DIRECT, BYPASS_SEARCH, CHAIN and EXTERNAL_PROXY; getEntries lists
 * them as Kotlin EnumEntries in that order.
 */
package app.vpn;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ProxyMode {
    DIRECT,
    BYPASS_SEARCH,
    CHAIN,
    EXTERNAL_PROXY;


    public static @NonNull
    EnumEntries<ProxyMode> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}

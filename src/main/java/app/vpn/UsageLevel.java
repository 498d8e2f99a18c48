/*
 * Three usage levels, none, remaining and usual; getEntries returns a Kotlin list built once at
 * class load.
 */
package app.vpn;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UsageLevel {
    NONE,
    REMAINING,
    USUAL;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

/*
 * Six results an install attempt can report; getEntries returns a Kotlin list of them built once
 * at class load.
 */
package app.vpn;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum InstallOutcome {
    READY_TO_INSTALL,
    INSTALLER_OPENED,
    MANUAL_INSTALL_REQUIRED,
    ALREADY_LATEST,
    FAILED,
    ALREADY_RUNNING;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}

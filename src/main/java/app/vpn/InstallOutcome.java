package app.vpn;

import enumentries.EntryList;
import enumsupport.CompareUtil;

/**
 * The entry list follows declaration order, so reordering constants changes ordinals and list
 * positions.
 */
public enum InstallOutcome {
    READY_TO_INSTALL,
    INSTALLER_OPENED,
    MANUAL_INSTALL_REQUIRED,
    ALREADY_LATEST,
    FAILED,
    ALREADY_RUNNING;

    private static final EntryList entries = CompareUtil.entriesOf(values());

    public static EntryList getEntries() {
        return entries;
    }
}

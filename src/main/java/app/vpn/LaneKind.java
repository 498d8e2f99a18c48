package app.vpn;

import enumentries.EntryList;
import enumsupport.CompareUtil;

/**
 * The entry list is built once from values(), so it follows declaration order.
 */
public enum LaneKind {
    PHYSICAL,
    XRAY_SOCKS;

    private static final EntryList entries = CompareUtil.entriesOf(values());

    public static EntryList getEntries() {
        return entries;
    }
}

package app.vpn;

import enumentries.EntryList;
import enumsupport.CompareUtil;

/**
 * The entry list follows declaration order, so reordering constants moves list positions.
 */
public enum RouteTarget {
    CF,
    DIRECT;

    private static final EntryList entries = CompareUtil.entriesOf(values());

    public static EntryList getEntries() {
        return entries;
    }
}

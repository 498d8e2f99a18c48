package app.vpn;

import enumentries.EntryList;
import enumsupport.CompareUtil;

/**
 * The entry list follows declaration order. Reordering constants changes ordinals and list
 * positions.
 */
public enum RouteEventKind {
    IGNORED,
    RECORDED,
    READY,
    PROMOTE_READY,
    DNS,
    PROXY,
    RESTORED,
    DROPPED_PROXY,
    RESTORED_MAX_HOLD,
    EXTENDED,
    CAPPED,
    SKIPPED;

    private static final EntryList entries = CompareUtil.entriesOf(values());

    public static EntryList getEntries() {
        return entries;
    }
}

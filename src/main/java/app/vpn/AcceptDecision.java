package app.vpn;

import enumentries.EntryList;
import enumsupport.CompareUtil;

/**
 * The entry list follows declaration order, so reordering constants moves list positions.
 */
public enum AcceptDecision {
    ACCEPT_STRICT,
    ACCEPT_SOFT_WHITE_DIRECT,
    REJECT_CHAIN_PARTIAL,
    REJECT_UNSTABLE;

    private static final EntryList entries = CompareUtil.entriesOf(values());

    public static EntryList getEntries() {
        return entries;
    }
}

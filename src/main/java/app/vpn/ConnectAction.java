package app.vpn;

import q3.i_2;
import x3.a_2;

public enum ConnectAction {
    REUSE,
    WAIT,
    DIAL;

    private static final a_2 entries = i_2.l(values());

    public static a_2 getEntries() {
        return entries;
    }
}

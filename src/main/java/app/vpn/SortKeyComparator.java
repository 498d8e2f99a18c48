package app.vpn;

import p3.e_2;
import q3.i_2;

import java.util.Comparator;

/**
 * The sort key depends on kind. Kinds 0, 1 and 4 use tcpMs of ProbeResult3, 2 and 3 use the Long
 * in g, and any other value uses WhitelistManager.sortRank.
 */
public final class SortKeyComparator implements Comparator {

    private final int kind;

    public SortKeyComparator(int i) {
        this.kind = i;
    }

    @Override
    public int compare(Object one, Object two) {
        // A ClassCastException is thrown if the elements do not match the type this kind expects.
        switch (kind) {
            case 0:
                return i_2.h(((ProbeResult3) one).tcpMs, ((ProbeResult3) two).tcpMs);
            case 1:
                return i_2.h(((ProbeResult3) one).tcpMs, ((ProbeResult3) two).tcpMs);
            case 2:
                return i_2.h((Long) ((e_2) one).g, (Long) ((e_2) two).g);
            case 3:
                return i_2.h((Long) ((e_2) one).g, (Long) ((e_2) two).g);
            case 4:
                return i_2.h(((ProbeResult3) one).tcpMs, ((ProbeResult3) two).tcpMs);
            default:
                Candidate candidate = (Candidate) one;
                WhitelistManager whitelistManager = WhitelistManager.INSTANCE;
                return i_2.h(WhitelistManager.sortRank(candidate),
                    WhitelistManager.sortRank((Candidate) two));
        }
    }
}

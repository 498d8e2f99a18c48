/*
 * Provides ascending orderings chosen by kind. Kinds 0, 1 and 4 sort ProbeResult3 values by tcpMs,
 * kinds 2 and 3 sort Pairs by their Long second element, and any other kind sorts Candidates by
 * the rank WhitelistManager assigns.
 */
package app.vpn;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class SortKeyComparator implements Comparator {

    private final int kind;

    public SortKeyComparator(int i) {
        this.kind = i;
    }

    @Override
    public int compare(Object one, Object two) {
        switch (kind) {
            case 0:
                // Lower connect times sort first; for example, a 120 ms result comes before a 300
                // ms one, so the fastest probe leads.
                return ComparisonsKt.compareValues(((ProbeResult3) one).tcpMs, ((ProbeResult3) two).tcpMs);
            case 1:
                return ComparisonsKt.compareValues(((ProbeResult3) one).tcpMs, ((ProbeResult3) two).tcpMs);
            case 2:
                // The casts require the second element to be a Long. Any other type throws
                // ClassCastException during the sort.
                return ComparisonsKt.compareValues((Long) ((Pair) one).getSecond(), (Long) ((Pair) two).getSecond());
            case 3:
                return ComparisonsKt.compareValues((Long) ((Pair) one).getSecond(), (Long) ((Pair) two).getSecond());
            case 4:
                return ComparisonsKt.compareValues(((ProbeResult3) one).tcpMs, ((ProbeResult3) two).tcpMs);
            default:
                Candidate candidate = (Candidate) one;
                WhitelistManager whitelistManager = WhitelistManager.INSTANCE;
                return ComparisonsKt.compareValues(WhitelistManager.sortRank(candidate),
                    WhitelistManager.sortRank((Candidate) two));
        }
    }
}

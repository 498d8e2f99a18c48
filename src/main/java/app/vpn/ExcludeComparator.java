/*
 * Orders items so that those whose key is in the excluded set sort before the rest. Mode 0 uses a
 * Candidate's URI as the key; every other mode uses the second element of a Pair.
 */
package app.vpn;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;
import java.util.Set;

public final class ExcludeComparator implements Comparator {

    private final Set excluded;
    private final int mode;

    public ExcludeComparator(Set set, int i) {
        this.mode = i;
        this.excluded = set;
    }

    @Override
    public int compare(Object one, Object two) {
        switch (mode) {
            case 0: {
                String str = ((Candidate) one).getUri();
                Set excluded = this.excluded;
                // Each side maps to 1 when its URI is absent from the set and to 0 when present,
                // so ascending order puts excluded candidates first. Two excluded or two
                // non-excluded candidates compare equal, and a stable sort keeps their earlier
                // order.
                return ComparisonsKt.compareValues(Integer.valueOf(!excluded.contains(str) ? 1 : 0),
                    Integer.valueOf(!excluded.contains(((Candidate) two).getUri()) ? 1 : 0));
            }
            default: {
                Object second = ((Pair) one).getSecond();
                Set excluded = this.excluded;
                // Booleans compare false before true, so an excluded second element (giving false)
                // sorts first, the same order mode 0 gives.
                return ComparisonsKt.compareValues(!excluded.contains(second), !excluded.contains(((Pair) two).getSecond()));
            }
        }
    }
}

package app.vpn;

import p3.e_2;
import q3.i_2;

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
                String str = ((Candidate) one).uri;
                Set excluded = this.excluded;
                // The key is 1 for entries not in excluded and 0 for excluded ones, so each group
                // sorts apart from the other. Mode 0 keys on Candidate.uri; any other mode keys on
                // g.
                return i_2.h(Integer.valueOf(!excluded.contains(str) ? 1 : 0),
                    Integer.valueOf(!excluded.contains(((Candidate) two).uri) ? 1 : 0));
            }
            default: {
                Object second = ((e_2) one).g;
                Set excluded = this.excluded;
                return i_2.h(!excluded.contains(second), !excluded.contains(((e_2) two).g));
            }
        }
    }
}

/*
 * Immutable snapshot of received and sent byte counts, compared and hashed on both.
 */
package app.vpn;

public final class TunBytes {
    public final long rx;
    public final long tx;

    public TunBytes(long rx, long tx) {
        this.rx = rx;
        this.tx = tx;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TunBytes)) {
            return false;
        }
        TunBytes other = (TunBytes) o;
        if (rx != other.rx) {
            return false;
        }
        return tx == other.tx;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the upper and lower 32 bits, so counts above 2^32 still spread; the
        // result is 31 * rx hash + tx hash.
        int rxHash = Long.hashCode(rx) * 31;
        return Long.hashCode(tx) + rxHash;
    }

    @Override
    public final String toString() {
        return "TunBytes(rx=" + rx + ", tx=" + tx + ")";
    }
}

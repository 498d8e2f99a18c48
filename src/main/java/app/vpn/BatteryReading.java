/*
 * Immutable value pairing a charge percentage with a current reading, compared and hashed on both
 * fields.
 */
package app.vpn;

public final class BatteryReading {
    public final int percent;
    public final int microamps;

    public BatteryReading(int percent, int microamps) {
        this.percent = percent;
        this.microamps = microamps;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BatteryReading)) {
            return false;
        }
        BatteryReading other = (BatteryReading) o;
        if (percent != other.percent) {
            return false;
        }
        return microamps == other.microamps;
    }

    /**
     * Integer.hashCode is the value itself, so percent 50 and microamps 10 give 50 * 31 + 10 =
     * 1560.
     */
    @Override
    public final int hashCode() {
        int percentHash = Integer.hashCode(percent) * 31;
        return Integer.hashCode(microamps) + percentHash;
    }

    @Override
    public final String toString() {
        // The labels differ from the field names: pct is percent and uah is microamps.
        return "BatteryReading(pct=" + percent + ", uah=" + microamps + ")";
    }
}

/*
 * Pairs two flags about a LAN alias during a build, whether it is desired and whether it was
 * added, with value equality over both.
 */
package app.vpn;

public final class TelegramLanAliasBuildPlan {
    public final boolean added;
    public final boolean desired;

    public TelegramLanAliasBuildPlan(boolean desired, boolean added) {
        this.desired = desired;
        this.added = added;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TelegramLanAliasBuildPlan)) {
            return false;
        }
        TelegramLanAliasBuildPlan obj2 = (TelegramLanAliasBuildPlan) obj;
        return this.desired == obj2.desired && this.added == obj2.added;
    }

    public final int hashCode() {
        // Because of the 31 multiplier, (desired=true, added=false) and (desired=false,
        // added=true) hash to different values.
        return Boolean.hashCode(this.added) + (Boolean.hashCode(this.desired) * 31);
    }

    public final String toString() {
        return "TelegramLanAliasBuildPlan(desired=" + this.desired + ", added=" + this.added + ")";
    }
}

/*
 * Immutable record of a quarantine with three values: the untilMs time, a failure count and the
 * time of the last failure. Equality compares all three fields, and the hash mixes them in the
 * same order, so equal records always hash alike.
 */
package app.vpn;

public final class QuarantineRecord {
   public final long untilMs;
   public final int failures;
   public final long lastFailureAtMs;

   public QuarantineRecord(long untilMs, int failures, long lastFailureAtMs) {
      this.untilMs = untilMs;
      this.failures = failures;
      this.lastFailureAtMs = lastFailureAtMs;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof QuarantineRecord)) {
         return false;
      } else {
         QuarantineRecord record = (QuarantineRecord)other;
         if (this.untilMs != record.untilMs) {
            return false;
         } else if (this.failures != record.failures) {
            return false;
         } else {
            return this.lastFailureAtMs == record.lastFailureAtMs;
         }
      }
   }

   /**
    * The untilMs hash is multiplied by 31 and combined with failures through n_2.b, then the
    * lastFailureAtMs hash is added.
    */
   @Override
   public final int hashCode() {
      int hash = Long.hashCode(this.untilMs) * 31;
      int combined = androidx.activity.n_2.b(this.failures, hash, 31);
      return Long.hashCode(this.lastFailureAtMs) + combined;
   }

   @Override
   public final String toString() {
      return "QuarantineRecord(untilMs=" + this.untilMs + ", failures=" + this.failures + ", lastFailureAtMs=" + this.lastFailureAtMs + ')';
   }
}

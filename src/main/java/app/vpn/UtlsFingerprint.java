/*
 * Snapshot of TLS client settings in which the uTLS fingerprint is always chrome and, per
 * toString, fragmenting, DoH3 and ECH are reported as disabled. Equality depends only on the
 * fingerprint string, and since that is fixed, all instances are equal.
 */
package app.vpn;

public final class UtlsFingerprint {
   public final String utlsFingerprint;

   public UtlsFingerprint() {
      this.utlsFingerprint = "chrome";
   }

   public final String getUtlsFingerprint() {
      return this.utlsFingerprint;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (other instanceof UtlsFingerprint) {
         UtlsFingerprint fingerprint = (UtlsFingerprint)other;
         if (this.utlsFingerprint.equals(fingerprint.utlsFingerprint)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      // The hash mixes constant false flags with the fingerprint string through n_2 helpers, so it
      // is the same for every instance.
      int hash = Boolean.hashCode(false) * 31;
      int combined = androidx.activity.n_2.c(androidx.activity.n_2.e(this.utlsFingerprint, hash, 31), 31, false);
      return Boolean.hashCode(false) + combined;
   }

   @Override
   public final String toString() {
      return androidx.activity.n_2.l("Snapshot(fragmentEnabled=false, utlsFingerprint=", this.utlsFingerprint,
              ", doh3Enabled=false, echEnabled=false)");
   }
}

/*
 * Value type for a probe target host. Equality and hash depend only on the host string, so two
 * targets with the same host are interchangeable in sets and maps. The probed path is always
 * /generate_204 over https.
 */
package app.vpn;

public final class ProbeTarget {
   public final String host;

   public ProbeTarget(String host) {
      this.host = host;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (other instanceof ProbeTarget) {
            ProbeTarget target = (ProbeTarget)other;
            if (this.host.equals(target.host)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      // The hash is the host's hash times 31 plus a fixed constant, so it stays consistent with
      // equals.
      return this.host.hashCode() * 31 + 813725083;
   }

   /** The probe's URL: host over https, path /generate_204. */
   public final String getUri() {
      return "https://" + this.host + "/generate_204";
   }

   @Override
   public final String toString() {
      return androidx.activity.n_2.l("Target(host=", this.host, ", path=/generate_204)");
   }
}

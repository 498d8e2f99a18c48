package app.vpn;

public enum HealthState {
   HEALTHY,
   DEGRADED;

   /**
    * Built once at class load from values(), in declaration order HEALTHY, DEGRADED.
    */
   private static final x3.a_2 $ENTRIES = q3.i_2.l(values());

   public static x3.a_2 getEntries() {
      return $ENTRIES;
   }
}

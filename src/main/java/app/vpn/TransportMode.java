package app.vpn;

public enum TransportMode {
   RAW,
   REKEY,
   CF;

   /**
    * Built once from values(), in declaration order RAW, REKEY, CF.
    */
   private static final x3.a_2 $ENTRIES = q3.i_2.l(values());

   public static x3.a_2 getEntries() {
      return $ENTRIES;
   }
}

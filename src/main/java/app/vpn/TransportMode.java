package app.vpn;

public enum TransportMode {
   RAW,
   REKEY,
   CF;

   /**
    * Built once from values(), in declaration order RAW, REKEY, CF.
    */
   private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public static kotlin.enums.EnumEntries getEntries() {
      return $ENTRIES;
   }
}

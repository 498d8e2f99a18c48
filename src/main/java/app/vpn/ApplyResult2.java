package app.vpn;

public enum ApplyResult2 {
   APPLIED,
   FAILED,
   SKIPPED;

   /**
    * Built once from values(), in declaration order APPLIED, FAILED, SKIPPED.
    */
   private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public static kotlin.enums.EnumEntries getEntries() {
      return $ENTRIES;
   }
}

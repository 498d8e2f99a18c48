package app.vpn;

public enum ApplyResult2 {
   APPLIED,
   FAILED,
   SKIPPED;

   /** The site-timeout bypass's names: an applied plan is OK, a failed one is rolled back. */
   public static final ApplyResult2 OK = APPLIED;
   public static final ApplyResult2 ROLLBACK = FAILED;

   /**
    * Built once from values(), in declaration order APPLIED, FAILED, SKIPPED.
    */
   private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public static kotlin.enums.EnumEntries getEntries() {
      return $ENTRIES;
   }
}

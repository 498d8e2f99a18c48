package app.vpn;

public enum ApplyResult2 {
   APPLIED,
   FAILED,
   SKIPPED;

   /**
    * Built once from values(), in declaration order APPLIED, FAILED, SKIPPED.
    */
   private static final x3.a_2 $ENTRIES = q3.i_2.l(values());

   public static x3.a_2 getEntries() {
      return $ENTRIES;
   }
}

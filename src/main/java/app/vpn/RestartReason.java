/*
 * Fifteen reasons for a restart decision. getEntries returns the list built once from values()
 * when the class loads.
 */
package app.vpn;

public enum RestartReason {
   RESTART,
   DISABLED,
   NOT_WANTED,
   ALREADY_RUNNING,
   USER_STOP,
   HOME_STOP,
   HOME_NOW,
   NO_NETWORK,
   AIRPLANE,
   ALWAYS_ON,
   TW_STARTING,
   SELF_STARTING,
   BACKOFF,
   GIVE_UP,
   CRASH_SUPPRESSED;

   private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public static kotlin.enums.EnumEntries getEntries() {
      return $ENTRIES;
   }
}

/*
 * Two health levels, HEALTHY and DEGRADED; getEntries returns the list built once from values().
 */
package app.vpn;

public enum HealthState {
   HEALTHY,
   DEGRADED;

   private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

   public static kotlin.enums.EnumEntries getEntries() {
      return $ENTRIES;
   }
}

/*
 * Builds a table indexed by ApplyResult2 ordinal that numbers APPLIED, FAILED and SKIPPED as 1 to
 * 3, and fills a second table the same way for nine RouteEventKind constants, from DNS as 1 to
 * CAPPED as 9. In both tables, a constant missing at run time raises NoSuchFieldError, which is
 * caught, and its slot stays 0.
 */
package app.vpn;

public abstract class StateSwitchMaps {
   public static final int[] $SwitchMap$v1$ApplyResult2;

   static {
      // The table is sized from values(), so every ApplyResult2 ordinal has a slot even if it gets
      // no number.
      int[] map = new int[ApplyResult2.values().length];
      try {
         map[ApplyResult2.APPLIED.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ApplyResult2.FAILED.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ApplyResult2.SKIPPED.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$v1$ApplyResult2 = map;
      int[] eventMap = new int[RouteEventKind.values().length];
      try {
         eventMap[RouteEventKind.DNS.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.PROXY.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.RESTORED.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.DROPPED_PROXY.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.RESTORED_MAX_HOLD.ordinal()] = 5;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.EXTENDED.ordinal()] = 6;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.READY.ordinal()] = 7;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.PROMOTE_READY.ordinal()] = 8;
      } catch (NoSuchFieldError e) {
      }
      try {
         eventMap[RouteEventKind.CAPPED.ordinal()] = 9;
      } catch (NoSuchFieldError e) {
      }
   }
}

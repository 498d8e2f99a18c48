/*
 * Builds a table indexed by ProxyMode ordinal that numbers CHAIN, EXTERNAL_PROXY, BYPASS_SEARCH
 * and DIRECT as 1 to 4. A constant missing at run time raises NoSuchFieldError, which is caught,
 * and that slot stays 0.
 */
package app.vpn;

public abstract class ProxyModeSwitchMap {
   public static final int[] $SwitchMap$v1$ProxyMode;

   static {
      int[] map = new int[ProxyMode.values().length];
      try {
         map[ProxyMode.CHAIN.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ProxyMode.EXTERNAL_PROXY.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ProxyMode.BYPASS_SEARCH.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
      try {
         map[ProxyMode.DIRECT.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
      $SwitchMap$v1$ProxyMode = map;
   }
}

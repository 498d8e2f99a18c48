package app.vpn;

import java.util.Locale;

public abstract class FingerprintNames {
   public static final int DEFAULT_INDEX;

   static {
      DEFAULT_INDEX = 0;
      q3.k_2.m0(new String[]{"chrome", "randomized", "qq"});
   }

   // maps a fingerprint name onto one of chrome, randomized or qq
   public static String normalize(String value) {
      String trimmed = j4.k_2.a1(value).toString();
      String lower;
      if (trimmed != null) {
         Locale locale = Locale.US;
         lower = androidx.activity.n_2.o(locale, "US", trimmed, locale, "toLowerCase(...)");
      } else {
         lower = null;
      }
      if (lower == null) {
         lower = "";
      }

      // Matching ignores case and surrounding whitespace. "random" is an alias for randomized, and
      // anything else, blank included, becomes chrome.
      switch (lower) {
         case "randomized":
            return "randomized";
         case "qq":
            return "qq";
         case "random":
            return "randomized";
         default:
            return "chrome";
      }
   }

   // blank names and the android, 360 and ios 12 fingerprints fall back to chrome
   public static String sanitize(String value) {
      String trimmed = j4.k_2.a1(value).toString();
      String lower = "";
      if (trimmed == null) {
         trimmed = "";
      }
      if (j4.s_2.s0(trimmed)) {
         trimmed = "chrome";
      }
      // Returns the trimmed input in its original casing. For example, " Chrome " gives "Chrome",
      // while " Android11 " gives "chrome" because the check uses the lowercased copy.
      String retrimmed = j4.k_2.a1(trimmed).toString();
      String lowered;
      if (retrimmed != null) {
         Locale locale = Locale.US;
         lowered = androidx.activity.n_2.o(locale, "US", retrimmed, locale, "toLowerCase(...)");
      } else {
         lowered = null;
      }
      if (lowered != null) {
         lower = lowered;
      }
      if (lower.length() == 0 || !lower.equals("android") && !lower.equals("android11") && !lower.equals("android_11")
              && !j4.s_2.x0(lower, "helloandroid", false) && !lower.equals("360") && !j4.s_2.x0(lower, "360_", false)
              && !j4.s_2.x0(lower, "hello360", false) && !lower.equals("ios_12") && !lower.equals("ios12")
              && !j4.s_2.x0(lower, "helloios_12", false)) {
         return trimmed;
      }
      return "chrome";
   }
}

/*
 * Turns user-supplied TLS fingerprint names into values the client accepts. normalize collapses
 * any input onto three names, while sanitize keeps the trimmed input as given unless it is blank
 * or on a small set of rejected names, and substitutes chrome for those. Both compare a trimmed,
 * US-locale form of the input, so surrounding spaces never affect the result.
 */
package app.vpn;

import java.util.Locale;

public abstract class FingerprintNames {
   public static final int DEFAULT_INDEX;

   static {
      DEFAULT_INDEX = 0;
      kotlin.collections.SetsKt.setOf(new String[]{"chrome", "randomized", "qq"});
   }

   // maps a fingerprint name onto one of chrome, randomized or qq
   public static String normalize(String value) {
      String trimmed = kotlin.text.StringsKt.trim((CharSequence) value).toString();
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

      // For example, randomized and random both give randomized, qq gives qq, and firefox or an
      // empty string give chrome.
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
      String trimmed = kotlin.text.StringsKt.trim((CharSequence) value).toString();
      String lower = "";
      if (trimmed == null) {
         trimmed = "";
      }
      // A blank input becomes chrome here, and chrome passes the check below, so it is returned
      // unchanged.
      if (kotlin.text.StringsKt.isBlank(trimmed)) {
         trimmed = "chrome";
      }
      String retrimmed = kotlin.text.StringsKt.trim((CharSequence) trimmed).toString();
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
      // Exact matches android, android11, android_11, 360, ios_12 and ios12, and prefixes
      // helloandroid, 360_, hello360 and helloios_12, give chrome. Anything else returns the
      // trimmed input, for example firefox stays firefox while 360_x becomes chrome.
      if (lower.length() == 0 || !lower.equals("android") && !lower.equals("android11") && !lower.equals("android_11")
              && !kotlin.text.StringsKt.startsWith(lower, "helloandroid", false) && !lower.equals("360") && !kotlin.text.StringsKt.startsWith(lower, "360_", false)
              && !kotlin.text.StringsKt.startsWith(lower, "hello360", false) && !lower.equals("ios_12") && !lower.equals("ios12")
              && !kotlin.text.StringsKt.startsWith(lower, "helloios_12", false)) {
         return trimmed;
      }
      return "chrome";
   }
}

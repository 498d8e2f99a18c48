package androidx.activity;

import java.util.Locale;

/**
 * Code shared by the value classes' hashCode and toString: one step of a 31-based hash over the
 * next field, and the concatenations of their printed forms.
 */
public final class n_2 {
    private n_2() {
    }

    public static int b(int value, int acc, int mul) {
        return (acc + Integer.hashCode(value)) * mul;
    }

    public static int c(int acc, int mul, boolean value) {
        return (acc + Boolean.hashCode(value)) * mul;
    }

    public static int d(long value, int acc, int mul) {
        return (acc + Long.hashCode(value)) * mul;
    }

    public static int e(String value, int acc, int mul) {
        return (acc + value.hashCode()) * mul;
    }

    public static String l(String a, String b, String c) {
        return a + b + c;
    }

    public static String m(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** Lowercases text in locale; the other arguments only named the locale and the call. */
    public static String o(Locale locale, String localeName, String text, Locale same, String call) {
        return text.toLowerCase(locale);
    }

    public static StringBuilder q(String a, int b, String c, int d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }
}

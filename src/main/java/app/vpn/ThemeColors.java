/*
 * Holder of color constants, parsed once in the static initializer when the class first loads.
 */
package app.vpn;

import android.graphics.Color;

public abstract class ThemeColors {
    public static final int GREEN;
    public static final int RED;
    public static final int YELLOW;
    public static final int PURPLE;

    static {
        Color.parseColor("#0E0E13");
        Color.parseColor("#16161D");
        Color.parseColor("#1D1D26");
        Color.parseColor("#26262F");
        Color.parseColor("#E8EAF0");
        Color.parseColor("#9AA0B4");
        Color.parseColor("#5E6478");
        // parseColor turns #RRGGBB into an ARGB int with full alpha and throws
        // IllegalArgumentException on bad input, which would make class initialization fail.
        GREEN = Color.parseColor("#22C55E");
        RED = Color.parseColor("#EF4444");
        YELLOW = Color.parseColor("#EAB308");
        Color.parseColor("#3B82F6");
        PURPLE = Color.parseColor("#7C3AED");
    }
}

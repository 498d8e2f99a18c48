/*
 * Defines the five user-selectable routing modes. Each pairs a lowercase key meant for storage
 * with an on-screen label written in escaped Unicode. The Companion instance is created at class
 * load next to the cached entries list.
 */
package app.vpn;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum RouteMode {
    AUTO("auto", "\u0410\u0412\u0422\u041e"),
    HYBRID("hybrid", "\u0413\u0418\u0411\u0420\u0418\u0414"),
    VPS_ONLY("vps_only", "\u0422\u041e\u041b\u042c\u041a\u041e VPS"),
    NO_VPS("no_vps", "\u0411\u0415\u0417 VPS"),
    MANUAL("manual", "\u0420\u0423\u0427\u041d\u041e\u0419");

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static final RouteModeCompanion Companion = new RouteModeCompanion();
    private final String label;
    private final String persisted;

    /**
     * The persisted key comes first; for example, NO_VPS keeps "no_vps". The label only supplies
     * shown text, so code that matches a stored value should compare against getPersisted.
     */
    private RouteMode(String persisted, String label) {
        this.persisted = persisted;
        this.label = label;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getPersisted() {
        return this.persisted;
    }
}

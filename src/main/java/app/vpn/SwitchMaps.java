/*
 * Builds four int tables in one static block, indexed by the ordinal of RouteMode, RouteLane,
 * RouteKind and ChatPlatform; each value is the case number in the order assigned below, and a
 * constant left unassigned maps to 0. Case numbers follow assignment order, not ordinal order, and
 * are fixed once the class loads.
 */
package app.vpn;

/** Ordinal-to-case tables for switches over these enums. */
public abstract class SwitchMaps {

    public static final int[] $SwitchMap$app$vpn$VpsMode;
    public static final int[] $SwitchMap$app$vpn$LaneKind;
    public static final int[] $SwitchMap$app$vpn$RouteKind;
    public static final int[] $SwitchMap$app$vpn$TargetApp;

    static {
        // RouteMode: NO_VPS 1, AUTO 2, HYBRID 3, VPS_ONLY 4, MANUAL 5; a constant missing at run
        // time only leaves its slot at 0 because of the NoSuchFieldError catch.
        int[] iArr = new int[RouteMode.values().length];
        try {
            iArr[RouteMode.NO_VPS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[RouteMode.AUTO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[RouteMode.HYBRID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[RouteMode.VPS_ONLY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[RouteMode.MANUAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$VpsMode = iArr;

        // RouteLane: four cases; any lane not listed stays 0 and matches no case.
        int[] iArr1 = new int[RouteLane.values().length];
        try {
            iArr1[RouteLane.NOVPS_LOCAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr1[RouteLane.DNS_LANE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr1[RouteLane.VPS_DIRECT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr1[RouteLane.SAFE_DIRECT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$LaneKind = iArr1;

        // Example with RouteKind ordinals DIRECT 0 to WARP_DNS 6: the table is [0, 0, 2, 3, 1, 4,
        // 5], so DIRECT and TUN_DIRECT match no case and DIRECT_DNS, ordinal 4, is case 1.
        int[] iArr2 = new int[RouteKind.values().length];
        try {
            iArr2[RouteKind.DIRECT_DNS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[RouteKind.PROXY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[RouteKind.PROXY_DNS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[RouteKind.WARP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr2[RouteKind.WARP_DNS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$RouteKind = iArr2;

        // ChatPlatform: eleven cases; TELEGRAM is 3 here but 1 in SocialAppSwitchMap, so the two
        // tables are not interchangeable.
        int[] iArr3 = new int[ChatPlatform.values().length];
        try {
            iArr3[ChatPlatform.INSTAGRAM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.WHATSAPP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.TELEGRAM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.YOUTUBE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.DISCORD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.OPENAI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.GEMINI.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.CLAUDE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.GROK.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.COPILOT.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[ChatPlatform.NOTION.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$TargetApp = iArr3;
    }

}

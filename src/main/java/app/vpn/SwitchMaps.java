package app.vpn;

/** Ordinal-to-case tables for switches over these enums. */
public abstract class SwitchMaps {

    /**
     * Each table is indexed by ordinal and holds case numbers from 1. Constants not listed stay 0
     * and fall to the switch's default branch.
     */
    public static final int[] $SwitchMap$app$vpn$VpsMode;
    public static final int[] $SwitchMap$app$vpn$LaneKind;
    public static final int[] $SwitchMap$app$vpn$RouteKind;
    public static final int[] $SwitchMap$app$vpn$TargetApp;

    static {
        // Sizing by values().length means a constant added later gets 0 instead of overrunning the
        // array.
        int[] iArr = new int[VpsMode.values().length];
        try {
            // Each store is wrapped on its own, so a constant missing at run time skips only its
            // own entry and does not fail class loading.
            iArr[VpsMode.NO_VPS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[VpsMode.AUTO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[VpsMode.HYBRID.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[VpsMode.VPS_ONLY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[VpsMode.MANUAL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$VpsMode = iArr;

        int[] iArr1 = new int[LaneKind.values().length];
        try {
            iArr1[LaneKind.NOVPS_LOCAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr1[LaneKind.DNS_LANE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr1[LaneKind.VPS_DIRECT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr1[LaneKind.SAFE_DIRECT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$LaneKind = iArr1;

        // DIRECT and TUN_DIRECT get no case here, so they map to 0 and take the default branch.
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

        int[] iArr3 = new int[TargetApp.values().length];
        try {
            iArr3[TargetApp.INSTAGRAM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.WHATSAPP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.TELEGRAM.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.YOUTUBE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.DISCORD.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.OPENAI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.GEMINI.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.CLAUDE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.GROK.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.COPILOT.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            iArr3[TargetApp.NOTION.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$TargetApp = iArr3;
    }

}

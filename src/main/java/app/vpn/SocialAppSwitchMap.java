/*
 * Maps ChatPlatform ordinals to switch cases TELEGRAM 1, DISCORD 2, YOUTUBE 3, others 0; the
 * numbering differs from the ChatPlatform table in SwitchMaps, so each pairs only with its own
 * switch.
 */
package app.vpn;

public abstract class SocialAppSwitchMap {

    public static final int[] $SwitchMap$app$vpn$TargetApp;

    static {
        int[] iArr = new int[ChatPlatform.values().length];
        try {
            iArr[ChatPlatform.TELEGRAM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[ChatPlatform.DISCORD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[ChatPlatform.YOUTUBE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$TargetApp = iArr;
    }
}

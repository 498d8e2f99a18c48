/*
 * Maps AcceptDecision ordinals to switch case numbers 1 to 4 in the order set below; unlisted
 * constants keep 0.
 */
package app.vpn;

public abstract class RejectReasonSwitchMap {

    public static final int[] $SwitchMap$app$vpn$CandidateVerdict;

    static {
        int[] iArr = new int[AcceptDecision.values().length];
        // Each entry sits in its own try, so a constant missing at run time leaves only its slot
        // at 0 instead of failing the whole table.
        try {
            iArr[AcceptDecision.ACCEPT_STRICT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[AcceptDecision.ACCEPT_SOFT_WHITE_DIRECT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[AcceptDecision.REJECT_CHAIN_PARTIAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            iArr[AcceptDecision.REJECT_UNSTABLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$vpn$CandidateVerdict = iArr;
    }
}

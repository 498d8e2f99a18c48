/*
 * Callable that makes one white-hop attempt for an index. It returns null while a pause is both
 * active and requested, and goes straight to a direct attempt in fast-hop mode. Otherwise it tries
 * the chain first and falls back to a direct attempt when the chain finds nothing and the index is
 * eligible.
 */
package app.vpn;

import android.content.Context;

import java.util.concurrent.Callable;

public final class FastHopCallable implements Callable {
    public final Context context;
    public final int index;
    public final boolean allowIdle;
    public final boolean allowRemaining;
    public final boolean fastHop;

    public FastHopCallable(Context context, int index, boolean allowIdle, boolean allowRemaining, boolean fastHop) {
        this.context = context;
        this.index = index;
        this.allowIdle = allowIdle;
        this.allowRemaining = allowRemaining;
        this.fastHop = fastHop;
    }

    @Override
    public final Object call() {
        Context context = this.context;
        int index = this.index;
        boolean allowIdle = this.allowIdle;
        boolean allowRemaining = this.allowRemaining;
        boolean fastHop = this.fastHop;
        // Both the paused flag and the pending request must be set for this early exit.
        if (HistoryTapProbe.paused && HistoryTapProbe.pauseRequested.get()) {
            return null;
        }
        HistoryTapProbe tgFixProbe = HistoryTapProbe.INSTANCE;
        if (fastHop) {
            HistoryTapProbe.log("APK-NOVPS-ON-WHITE-HOP-V1: FAST white-hop, CHAIN пропущен");
            return HistoryTapProbe.tryDirect(tgFixProbe, context, index, true, allowIdle, null, 48);
        }
        ProvenWhite chainResult = HistoryTapProbe.tryChain(tgFixProbe, context, index, true, allowIdle, null, 48);
        if (chainResult == null && HistoryTapProbe.isInsuranceEligible(index)) {
            // When neither idle nor remaining use is allowed, a recent direct success cancels the
            // fallback and the call returns null.
            if (!allowIdle && !allowRemaining && HistoryTapProbe.directRecentlyOk(tgFixProbe, Long.MIN_VALUE, HistoryTapProbe.nowMs())) {
                HistoryTapProbe.log("APK-NO-IDLE-WHITE-V1: WHITE_DIRECT insurance отменён — DIRECT sidecar недавно OK");
                return null;
            }
            HistoryTapProbe.log("FAST CHAIN без победителя → WHITE_DIRECT insurance");
            return HistoryTapProbe.tryDirect(tgFixProbe, context, index, true, allowIdle, null, 48);
        }
        // This may be null when the chain found nothing and the index was not eligible for the
        // fallback.
        return chainResult;
    }
}

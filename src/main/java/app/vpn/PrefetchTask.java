/*
 * Runnable that resolves a download link in the background, stores it in the shared reference and
 * logs the outcome.
 */
package app.vpn;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicReference;

public final class PrefetchTask implements Runnable {
    public final long deadlineMs;
    public final AtomicReference result;

    public PrefetchTask(long deadlineMs, AtomicReference result) {
        this.deadlineMs = deadlineMs;
        this.result = result;
    }

    @Override
    public final void run() {
        long deadlineMs = this.deadlineMs;
        AtomicReference result = this.result;
        UpdateChecker updateChecker = UpdateChecker.INSTANCE;
        try {
            // The deadline is capped at 7 s after the run starts, on the elapsedRealtime clock: a
            // deadline 20 s away becomes 7 s, and one 3 s away stays as it is. deadlineMs must use
            // the same clock.
            result.set(updateChecker.resolveYandexHref(Math.min(deadlineMs, SystemClock.elapsedRealtime() + 7000L), false, (kotlin.jvm.functions.Function1) LineMapper.STRING_SINK, 0));
            UpdateChecker.logUpdate("prefetch Я.Диск href готов");
            return;
        } catch (Exception e) {
            UpdateChecker.logUpdate("prefetch Я.Диск: ".concat(e.getClass().getSimpleName()));
            return;
        }
    }
}

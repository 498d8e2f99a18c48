/*
 * Deadline started at construction from a nanosecond clock; callers poll isExpired or
 * checkNotExpired, or ask remainingMillis for the time left in whole milliseconds. The last two
 * also turn a pending thread interrupt into InterruptedException before reading the clock.
 */
package app.vpn;

import androidx.annotation.NonNull;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

/** Time budget in nanoseconds; running out raises a SocketTimeoutException. */
public final class ProofDeadline {
  public final long startNanos;
  public final long budgetNanos;
  public final @NonNull kotlin.jvm.functions.Function0 clock;

  public ProofDeadline(int i) {
    NanoTimeFunction function;
    this.clock = function = NanoTimeFunction.nanoTimeSource;
    this.startNanos = ((Number) ((NanoTimeFunction) function).invoke()).longValue();
    this.budgetNanos = TimeUnit.MILLISECONDS.toNanos((long) i);
    // Checked after the fields are set, so a zero or negative budget throws
    // IllegalArgumentException; 1500 gives budgetNanos 1_500_000_000.
    if (!(i > 0)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
  }

  // A clock reading before the start counts as no time left.
  public boolean isExpired() {
      long elapsed = ((Number) clock.invoke()).longValue() - startNanos;
      return (elapsed < 0 ? 0L : budgetNanos - elapsed) <= 0L;
  }

  public int remainingMillis() throws InterruptedException, SocketTimeoutException {
    // isInterrupted does not clear the flag, so the interrupt stays set for the caller.
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
    long elapsed = ((Number) clock.invoke()).longValue() - startNanos;
    long remaining = elapsed < 0 ? 0L : budgetNanos - elapsed;
    if (remaining <= 0) {
      throw new SocketTimeoutException("proof deadline");
    }
    // Rounds up, so any positive remainder gives at least 1: 1 ns becomes 1 ms and 1_000_001 ns
    // becomes 2 ms.
    long millis = (remaining + 999_999L) / 1_000_000L;
      return (int) (millis > Integer.MAX_VALUE ? Integer.MAX_VALUE : millis);
  }

  public void checkNotExpired() throws InterruptedException, SocketTimeoutException {
      if (Thread.currentThread().isInterrupted())
      {
          throw new InterruptedException();
    }
      if (isExpired()) throw new SocketTimeoutException("proof deadline");
  }



}

/*
 * Tracks cancellation of one whitelist request with a one-way flag, checked together with a
 * CancelToken, and a list of once-only callbacks. cancel sets the flag and hands the callbacks to
 * WhitelistExecutors.callbackPool. Callers poll throwIfCancelled and register cleanup with
 * addCallback. fireCallbacks runs the same callbacks on the calling thread instead.
 */
package app.vpn;

import java.io.InterruptedIOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelableRequest {
   public final CancelToken cancelled;
   /**
    * Only cancel writes this flag, and it only ever sets it to true. Once set, every later
    * throwIfCancelled throws.
    */
   public final AtomicBoolean cancelFlag;
   /**
    * The copy-on-write list lets runCallbacks remove guards while iterating, because its iterator
    * walks a snapshot.
    */
   public final CopyOnWriteArrayList<OnceGuard> cancelCallbacks;
   public final Object lock;

   public CancelableRequest(CancelToken cancelled) {
      this.cancelled = cancelled;
      this.cancelFlag = new AtomicBoolean(false);
      this.cancelCallbacks = new CopyOnWriteArrayList<>();
      this.lock = new Object();
   }

   /**
    * If callbackPool rejects the job because its single thread and two-slot queue are full, the
    * callbacks are not run here and stay registered until fireCallbacks or another cancel runs
    * them.
    */
   public final void cancel() {
      this.cancelFlag.set(true);
      if (!this.cancelCallbacks.isEmpty()) {
         try {
            WhitelistExecutors.callbackPool.execute(this::runCallbacks);
         } catch (RejectedExecutionException e) {
         }
      }

   }

   /**
    * The local flag is checked first. After that, the token's own check runs through
    * CancelToken.toSocketTimeout, whose return value is discarded here.
    */
   public final void throwIfCancelled() throws InterruptedIOException {
      if (this.cancelFlag.get()) {
         throw new InterruptedIOException("Whitelist request cancelled");
      } else {
         CancelToken.toSocketTimeout(this.cancelled);
      }
   }

   public final void throwIfCanceled() throws InterruptedIOException {
      this.throwIfCancelled();
   }

   public final void fireCallbacks() {
      this.runCallbacks();
   }

   // runs each registered callback at most once and drops it
   public final void runCallbacks() {
      // The lock keeps a pool-thread run and a fireCallbacks run from iterating at the same time.
      // The compareAndSet on each guard still stops a second invocation.
      synchronized (this.lock) {
         for (OnceGuard guard : this.cancelCallbacks) {
            if (guard.getStarted().compareAndSet(false, true)) {
               try {
                  guard.getAction().invoke();
               } catch (Throwable e) {
               }
            }
            this.cancelCallbacks.remove(guard);
         }
      }
   }

   /**
    * The callback is added before the check, so when the request is already cancelled the call
    * throws InterruptedIOException and the callback stays in the list.
    */
   public final void addCallback(kotlin.jvm.functions.Function0 action) throws InterruptedIOException {
      OnceGuard guard = new OnceGuard(action);
      this.cancelCallbacks.add(guard);
      this.throwIfCancelled();
   }
}

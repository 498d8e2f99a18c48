/*
 * Runs whitelist network requests on a small bounded pool with a deadline, and runs cancellation
 * callbacks on a separate single-thread pool. fetchWithDeadline wraps the body with a
 * CancelableRequest, waits for it no longer than the CancelToken allows, and maps every failure to
 * an IOException subtype. The finally block always cancels the task and the request, so request
 * callbacks are scheduled after every call, successful or not.
 */
package app.vpn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class WhitelistExecutors {
   public static final ThreadPoolExecutor requestPool;
   public static final ThreadPoolExecutor callbackPool;

   static {
      TimeUnit unit = TimeUnit.SECONDS;
      // Two threads plus a queue of two means a fifth concurrent request is rejected by
      // AbortPolicy. Idle threads, core ones included, exit after 15 s, so an idle pool holds no
      // threads.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 15L, unit, new ArrayBlockingQueue(2), new NamedThreadFactory(13), new ThreadPoolExecutor.AbortPolicy());
      executor.allowCoreThreadTimeOut(true);
      requestPool = executor;
      ThreadPoolExecutor callbackExecutor = new ThreadPoolExecutor(1, 1, 15L, unit, new ArrayBlockingQueue(2), new NamedThreadFactory(14), new ThreadPoolExecutor.AbortPolicy());
      callbackExecutor.allowCoreThreadTimeOut(true);
      callbackPool = callbackExecutor;
   }

   public static Object fetchWithDeadline(CancelToken deadline, kotlin.jvm.functions.Function1 body) {
      try {
         ThreadPoolExecutor pool = requestPool;
         // The deadline is checked once before any work is queued.
         CancelToken.toSocketTimeout(deadline);
         CancelableRequest request = new CancelableRequest(deadline);
         FutureTask task = new FutureTask<>(new ProbeCallable(request, body));

         Object result;
         try {
            pool.execute(task);
            // The wait uses the token's remaining time as milliseconds. After a result arrives,
            // the request is checked again so that a cancellation still throws.
            result = task.get(CancelToken.toSocketTimeout(deadline), TimeUnit.MILLISECONDS);
            request.throwIfCancelled();
         } catch (TimeoutException e) {
            throw new SocketTimeoutException("Whitelist request deadline");
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Whitelist refresh cancelled");
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            Exception failure;
            if (cause instanceof Exception) {
               failure = (Exception)cause;
            } else {
               failure = null;
            }

            // A cause that is an Exception is rethrown as is. An Error cause is wrapped in an
            // IOException.
            throw failure == null ? new IOException("Whitelist request failed", e.getCause()) : failure;
         } catch (RejectedExecutionException e) {
            throw new IOException("Whitelist network workers busy");
         } finally {
            // Cancelling with interrupt stops a still-running body, and purge drops a cancelled
            // task from the queue so it does not hold one of the two slots.
            task.cancel(true);
            request.cancel();
            pool.purge();
         }

         return result;
      } catch (Throwable thrown) {
         // All failures leave unchanged, including checked IOExceptions that the signature does
         // not declare.
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

/*
 * Runs a ProbeSummaryMapper body through a ProbeCallable as a FutureTask, and makes cancelling the
 * task also call cancelAll on the ProbeSession it was built with.
 */
package app.vpn;

import java.util.concurrent.FutureTask;

public final class CancelableProbeTask extends FutureTask {
   public final ProbeSession cancelHook;
   public final ProbeSummaryMapper taskBody;

   public CancelableProbeTask(ProbeSession cancelHook, ProbeSummaryMapper taskBody) {
      super(new ProbeCallable(taskBody, 0, cancelHook));
      this.cancelHook = cancelHook;
      this.taskBody = taskBody;
   }

   /**
    * cancelAll runs whether or not super.cancel succeeded, for example also when the task has
    * already finished; the returned flag is FutureTask's own result.
    */
   @Override
   public final boolean cancel(boolean mayInterruptIfRunning) {
      boolean cancelled = super.cancel(mayInterruptIfRunning);
      this.cancelHook.cancelAll();
      return cancelled;
   }
}

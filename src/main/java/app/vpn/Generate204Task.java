/*
 * Probes a generate_204 endpoint through the XRAY_SOCKS lane via DiagnosticReport.probeUrl,
 * choosing the endpoint by an integer target. The call result is whatever probeUrl returns.
 */
package app.vpn;

import android.content.Context;

import java.util.concurrent.Callable;

public final class Generate204Task implements Callable {
   public final int target;
   public final Context context;

   public Generate204Task(Context context, int target) {
      this.target = target;
      this.context = context;
   }

   @Override
   public final Object call() {
      // Only 0 selects YouTube; every other value, including negatives, falls to the Google probe.
      switch(this.target) {
      case 0:
         return DiagnosticReport.probeUrl(this.context, "YouTube 204", "https://www.youtube.com/generate_204", DiagnosticReport.LaneKind.XRAY_SOCKS);
      default:
         return DiagnosticReport.probeUrl(this.context, "Google 204", "https://www.google.com/generate_204", DiagnosticReport.LaneKind.XRAY_SOCKS);
      }
   }
}

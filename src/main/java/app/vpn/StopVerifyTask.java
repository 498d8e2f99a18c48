/*
 * Checks after a trusted Wi-Fi stop whether the VPN is still up, and acts only if no newer action
 * or route change has happened since the check was scheduled. It captures an action generation and
 * a route epoch at construction and, when run, compares them with TrustedWifiAutoVpn.actionGen and
 * VpnState.routeEpoch. When both still match, a stopped tunnel is announced and a running one gets
 * a forced stop plus a repeated stop request. Otherwise it only logs.
 */
package app.vpn;

import android.content.Context;
import android.util.Log;

import com.zalrotec.freeze.remote.AntiblockVpnService;
import com.zalrotec.freeze.remote.TrustedWifiAutoVpn;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Verifies after a trusted-Wi-Fi stop whether the tunnel actually went down. owner goes to
 * announce, and network goes to the repeated stop request.
 */
public final class StopVerifyTask implements Runnable {
   public final long generation;
   public final int epoch;
   public final Context context;
   public final String owner;
   public final String network;

   /**
    * The argument order is epoch then generation, the reverse of the field order.
    */
   public StopVerifyTask(int epoch, long generation, Context context, String owner, String network) {
      this.generation = generation;
      this.epoch = epoch;
      this.context = context;
      this.owner = owner;
      this.network = network;
   }

   /**
    * Worked cases: with matching generation and epoch and nothing running, the result is STOPPED.
    * With a match while the service or VpnState still reports running, the result is RETRY. With
    * any mismatch, the result is STALE whatever the running state.
    */
   @Override
   public final void run() {
      long generation = this.generation;
      int epoch = this.epoch;
      Context context = this.context;
      String owner = this.owner;
      String network = this.network;
      // The tunnel counts as running if either the service or VpnState says so.
      boolean running = AntiblockVpnService.isRunning() || VpnState.running;
      AtomicLong currentGeneration = TrustedWifiAutoVpn.actionGen;
      long generationNow = currentGeneration.get();
      AtomicInteger currentEpoch = VpnState.routeEpoch;
      int epochNow = currentEpoch.get();
      // a newer generation or epoch makes this check stale
      RecoveryAction action;
      if (generation == generationNow && epoch == epochNow) {
         action = running ? RecoveryAction.RETRY : RecoveryAction.STOPPED;
      } else {
         action = RecoveryAction.STALE;
      }

      switch(action) {
      case STOPPED:
         // Clearing pendingStop before announce means announce sees no pending stop.
         TrustedWifiAutoVpn.pendingStop = null;
         Log.i("TrustedWifi", "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1|NOTIF-SINGLE-HOME-V1|APK-CELL-JAM-AUTOSTART-V1|APK-L3-PROBE-STABLE-V1|APK-WIFI-NO-BLIND-START-V1|APK-WIFI-BLIP-NO-AWAY-V1|APK-L3-PROBE-NO-VETO-V1|APK-L3-SELF-HOME-V1|APK-MANUAL-WIFI-KEEP-V1|APK-WIFI-ANY-HOME-V1|APK-HOME-BY-NAME-V1|APK-TRUSTED-STOP-VERIFY-OWNER-V1 STOP verify gen=" + generation + " running=false");
         TrustedWifiAutoVpn.announce(context, owner);
         return;
      case RETRY:
         // RETRY clears pendingStop, then falls through to request the stop again, as a
         // trusted_wifi stop.
         TrustedWifiAutoVpn.pendingStop = null;
         break;
      case STALE:
         // The STALE path leaves pendingStop untouched, and reads the current values again for the
         // log, so they can differ from those used in the decision.
         Log.i("TrustedWifi", "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1|NOTIF-SINGLE-HOME-V1|APK-CELL-JAM-AUTOSTART-V1|APK-L3-PROBE-STABLE-V1|APK-WIFI-NO-BLIND-START-V1|APK-WIFI-BLIP-NO-AWAY-V1|APK-L3-PROBE-NO-VETO-V1|APK-L3-SELF-HOME-V1|APK-MANUAL-WIFI-KEEP-V1|APK-WIFI-ANY-HOME-V1|APK-HOME-BY-NAME-V1|APK-TRUSTED-STOP-VERIFY-OWNER-V1 STOP verify skipped stale gen=" + generation + " current=" + currentGeneration.get() + " epoch=" + epoch + " currentEpoch=" + currentEpoch.get());
         return;
      default:
         break;
      }

      Log.w("TrustedWifi", "APK-HOME-STOP-ALWAYS-V1|APK-AUTOSTART-TRACE-V1|NOTIF-SINGLE-HOME-V1|APK-CELL-JAM-AUTOSTART-V1|APK-L3-PROBE-STABLE-V1|APK-WIFI-NO-BLIND-START-V1|APK-WIFI-BLIP-NO-AWAY-V1|APK-L3-PROBE-NO-VETO-V1|APK-L3-SELF-HOME-V1|APK-MANUAL-WIFI-KEEP-V1|APK-WIFI-ANY-HOME-V1|APK-HOME-BY-NAME-V1|APK-TRUSTED-STOP-VERIFY-OWNER-V1 STOP verify still running \u2014 retry gen=" + generation);

      // Failures here are ignored so the stop request below still runs.
      try {
         VpnState.INSTANCE.stopAll();
      } catch (Exception e) {
      }

      try {
         // The network captured at construction is passed on with the trusted_wifi reason.
         RouteManager.INSTANCE.requestStop(context, "trusted_wifi", network);
      } catch (Exception e) {
      }
   }
}

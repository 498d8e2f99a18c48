/*
 * Handles a broadcast by clearing the service's pending-restart reference, which drops any queued
 * restart. It ignores the intent's contents and does not itself stop the tunnel.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrotec.freeze.remote.AntiblockVpnService;

import java.util.concurrent.atomic.AtomicReference;

public final class StopVpnReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AtomicReference latch = AntiblockVpnService.pendingStartLatch;
        AntiblockVpnService.pendingRestart.set(null);
    }
}

/*
 * Runnable that logs the running flag with the current listener count and then asks for an
 * immediate widget refresh for the stored context.
 */
package app.vpn;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnUiPulse implements Runnable {
    public final boolean running;
    public final Context context;

    public VpnUiPulse(Context context, boolean running) {
        this.running = running;
        this.context = context;
    }

    @Override
    public final void run() {
        Context context = this.context;
        CopyOnWriteArrayList listeners = VpnStateManager.listeners;
        int size = listeners.size();
        Log.i("VpnUiPulse", "APK-VPN-UI-INSTANT-V1 running=" + running + " listeners=" + size);
        for (Object o : listeners) {
            if (o != null) {
                throw new ClassCastException();
            }
            try {
                throw null;
            } catch (Exception e) {}
        }
        try {
            HashMap sessionsByKey = TunnelWidgetProvider.sessionsByKey;
            // Any exception from the refresh is swallowed, so a failed refresh never escapes run
            // or stops the thread that executes it.
            RouteManager.refreshWidgetsNow(context);
        } catch (Exception e) {}
    }
}

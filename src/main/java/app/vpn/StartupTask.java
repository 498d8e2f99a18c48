/*
 * Runnable that calls VpnStarter.start with its context only when StartGate.canStart accepts the
 * context and start flag and VpnState reports the stored token as current; otherwise it does
 * nothing.
 */
package app.vpn;

import android.content.Context;

import com.zalrotec.freeze.remote.AntiblockVpnService;

import java.util.concurrent.atomic.AtomicReference;

public final class StartupTask implements Runnable {
    public final Integer token;
    public final boolean explicitStart;
    public final Context context;

    public StartupTask(Integer token, boolean explicitStart, Context context) {
        this.token = token;
        this.explicitStart = explicitStart;
        this.context = context;
    }

    @Override
    public final void run() {
        Context context = this.context;
        // The token check runs only after canStart returns true, so a rejected start never
        // consults VpnState.
        if (StartGate.canStart(context, explicitStart) && VpnState.INSTANCE.isCurrentToken(token)) {
            try {
                // Reading the field loads the service class before the start call.
                AtomicReference reference = AntiblockVpnService.serviceRef;
                VpnStarter.start(context);
            } catch (Throwable e) {
                // Start failures are ignored here.
            }
        }
    }

}

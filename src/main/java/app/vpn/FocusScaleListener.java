/*
 * Focus listener that grows a view to 105% when it gains focus and returns it to 100% when it
 * loses focus, over 120 ms.
 */
package app.vpn;

import android.view.View;

import com.zalrotec.freeze.remote.PaymentWebActivity;

public final class FocusScaleListener implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        int initialState = PaymentWebActivity.initialState;
        // Cancelling first stops an in-flight scale animation before the new one starts.
        view.animate().cancel();
        view.animate().scaleX(hasFocus ? 1.05f : 1.0f).scaleY(hasFocus ? 1.05f : 1.0f).setDuration(120L).start();
    }
}

package app.vpn.routing

import android.widget.Button
import app.vpn.AuthHelper
import app.vpn.VpnWorker
import com.zalrotec.freeze.tv.TvMainActivity

/** Mode 11: creates an account for this TV on the server, then hands the result to the screen. */
class TvButtonTask(
    private val activity: TvMainActivity,
    private val button: Button?,
    private val oldText: CharSequence?,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        val result = AuthHelper.provisionAnonymous(activity)
        val uri = activity.getSharedPreferences("antiblock", 0).getString("vless_uri", null)
        activity.runOnUi(VpnWorker(activity, button, oldText, result, uri, 3))
    }
}

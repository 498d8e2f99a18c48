/*
 * Deferred action that connects the VPN through the given activity; every kind value, known or
 * not, makes the same connectVpn call.
 */
package app.vpn

import com.zalrotec.freeze.remote.WidgetVpnConnectActivity

class VpnConnectAction(val activity: WidgetVpnConnectActivity, val kind: Int) : () -> Any? {
    override operator fun invoke(): Any? = when (kind) {
        0 -> activity.connectVpn()
        1 -> activity.connectVpn()
        2 -> activity.connectVpn()
        3 -> activity.connectVpn()
        4 -> activity.connectVpn()
        5 -> activity.connectVpn()
        else -> activity.connectVpn()
    }
}

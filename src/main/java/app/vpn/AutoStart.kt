package app.vpn

import com.zalrotec.freeze.remote.TrustedWifiAutoVpn

/** Automatic VPN starts; a user stop or a revoke drops the pending trusted Wi-Fi start retry. */
object AutoStart {
    fun disable() {
        TrustedWifiAutoVpn.cancelAutostartRetry("user stop")
    }
}

/*
 * Turns a widget tap into a VPN connect. onCreate asks VpnService whether consent is needed. If it
 * isn't, it hands off to VpnConnectAction; otherwise it shows the system consent dialog, whose
 * answer reaches onActivityResult. Approval runs connectVpn (route connect, toast, finish);
 * refusal just finishes.
 */
package com.zalrotec.freeze.remote

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import app.vpn.RouteManager
import app.vpn.VpnConnectAction
import com.zalrotec.vpn369tv.R

/**
 * The widget's tap target, with no screen of its own: asks for VPN consent when the system needs
 * it, then connects and closes.
 */
class WidgetVpnConnectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null means this app already holds VPN consent; otherwise the returned intent is the
        // system consent dialog to show.
        val consent = VpnService.prepare(this)
        if (consent == null) VpnConnectAction(this, 0).invoke()
        else startActivityForResult(consent, REQUEST_VPN_CONSENT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the consent request started in onCreate may lead on to a connect.
        if (requestCode != REQUEST_VPN_CONSENT) return
        if (resultCode == RESULT_OK) connectVpn() else closeWidget()
    }

    fun connectVpn() {
        RouteManager.connect(applicationContext)
        Toast.makeText(applicationContext, R.string.widget_connecting, Toast.LENGTH_SHORT).show()
        closeWidget()
    }

    fun closeWidget() {
        finish()
    }

    private companion object {
        const val REQUEST_VPN_CONSENT = 1
    }
}

package com.zalrotec.freeze.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Manifest-registered receiver (boot, app update, network changes); each broadcast is an event
 * for [TrustedWifiAutoVpn].
 */
class TrustedWifiAutoVpnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent returns early.
        if (context == null || intent == null) return
        TrustedWifiAutoVpn.onExternalEvent(context, intent.action ?: "broadcast")
    }
}

package com.zalrotec.freeze.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Manifest-registered receiver; it takes no action on the broadcasts it gets.
 */
class TrustedWifiAutoVpnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent returns early; otherwise nothing happens either.
        if (context == null || intent == null) return
    }
}

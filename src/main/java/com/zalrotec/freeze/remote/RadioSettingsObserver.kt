/*
 * ContentObserver whose onChange, dispatched on the given handler, reports each change to
 * TrustedWifiAutoVpn.onExternalEvent as "radio-settings", ignoring selfChange.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

internal class RadioSettingsObserver(private val appCtx: Context, handler: Handler) :
            ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                TrustedWifiAutoVpn.onExternalEvent(appCtx, "radio-settings")
            }
        }

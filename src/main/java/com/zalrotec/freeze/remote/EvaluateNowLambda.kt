package com.zalrotec.freeze.remote

import android.content.Context

/**
 * Posts evaluateNow with reason "l3-probe" onto mainHandler; the non-null assertion on appCtx
 * fails only when that runnable runs.
 */
internal class EvaluateNowLambda(private val appCtx: Context?) : () -> Unit {
        override operator fun invoke() {
            TrustedWifiAutoVpn.mainHandler.post { TrustedWifiAutoVpn.evaluateNow(appCtx!!, "l3-probe") }
        }
    }

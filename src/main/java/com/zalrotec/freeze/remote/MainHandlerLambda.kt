/*
 * Each call builds a new Handler bound to the main Looper.
 */
package com.zalrotec.freeze.remote

import android.os.Handler
import android.os.Looper

internal object MainHandlerLambda : () -> Handler {
        override operator fun invoke(): Handler = Handler(Looper.getMainLooper())
    }

package com.zalrotec.freeze.tv

import android.content.Context
import android.util.Log
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * The TV's Xray core: runs one libv2ray core (native libgojni) on an Xray JSON config.
 * VlessEngine reaches it by reflection (INSTANCE, start, stop).
 */
object TvXrayEngine : CoreCallbackHandler {
    private const val TAG = "TvXrayEngine"

    private var controller: CoreController? = null

    /** Stops the running core, if any, then starts one on [json]; true once it is running. */
    @Synchronized
    fun start(ctx: Context, json: String): Boolean {
        stop()
        return try {
            System.loadLibrary("gojni")
            val core = Libv2ray.newCoreController(this)
            core.startLoop(json)
            controller = core
            core.isRunning
        } catch (e: Throwable) {
            // Load failures are Errors such as UnsatisfiedLinkError, hence catching Throwable.
            Log.e(TAG, "start failed", e)
            false
        }
    }

    @Synchronized
    fun stop() {
        val core = controller ?: return
        controller = null
        try {
            core.stopLoop()
        } catch (e: Throwable) {
            Log.w(TAG, "stop failed", e)
        }
    }

    override fun onEmitStatus(code: Long, message: String?): Long {
        Log.i(TAG, "core[$code]: $message")
        return 0
    }
}

package com.zalrotec.freeze

import android.app.Application
import app.net.CrashReportingHandler
import app.net.NetHelper
import app.vpn.CrashGuard
import app.vpn.CrashGuardHandler

/**
 * The application: an uncaught crash is written to the crash report (tv_crash.txt) and to the crash
 * guard; the crash guard counts each start and cleans up after an unfinished connect.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashGuard.appContext = applicationContext
        Thread.setDefaultUncaughtExceptionHandler(CrashReportingHandler(CrashGuardHandler(systemHandler), this))
        CrashGuard.installed = true
        CrashGuard.startupCheck(this)
        NetHelper.init(this)
    }

    private companion object {
        /** The handler the runtime had before the app's own. */
        val systemHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    }
}

package com.zalrotec.freeze

import android.app.Application
import app.net.NetHelper
import app.vpn.CrashGuard

/** The application: the crash guard counts each start and cleans up after an unfinished connect. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashGuard.startupCheck(this)
        NetHelper.init(this)
    }
}

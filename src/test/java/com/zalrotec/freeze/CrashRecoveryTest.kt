/*
 * Simulates a crash during connect through the default uncaught-exception handler and checks the
 * three files it leaves. It then runs CrashGuard.startupCheck as the next launch would, and starts
 * the VPN service with a null intent the way a sticky restart does; the service must stop itself
 * instead of bringing the tunnel up. tearDown clears CrashGuard's recovering and safeMode flags,
 * so later tests start normally.
 */
package com.zalrotec.freeze

import android.app.Service
import app.vpn.CrashGuard
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashRecoveryTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun tearDown() {
        CrashGuard.recovering = false
        CrashGuard.safeMode = false
    }

    @Test
    fun crashDuringConnectIsRecordedAndTheStickyRestartStaysStopped() {
        // The marked step must come back as the start of tv_connect_attempt.txt.
        CrashLog.mark(app, "3f/9 перед generateConfig")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("engine config"))

        // The crash report goes to the external files dir, falling back to filesDir when there is
        // none.
        assertTrue(File(app.getExternalFilesDir(null) ?: app.filesDir, "tv_crash.txt").readText().contains("IllegalStateException: engine config"))
        assertTrue(File(app.filesDir, "crash_guard.log").readText().contains("engine config"))
        assertTrue(File(app.filesDir, "tv_connect_attempt.txt").readText().startsWith("3f/9"))

        CrashGuard.startupCheck(app) // the next start of the app
        val restart = Robolectric.buildService(AntiblockVpnService::class.java).create().get()

        // A null intent with START_FLAG_RETRY must give START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, restart.onStartCommand(null, Service.START_FLAG_RETRY, 1))
        assertTrue(shadowOf(restart).isStoppedBySelf)
        assertFalse(AntiblockVpnService.tunnelRunning)
    }
}

/*
 * Runs the update check and the update download against a local ApiServer. The update.redirect
 * system property remaps the update hosts to that server, and the api_host preference points the
 * app at it. The check test publishes one APK under two timestamps and reads the dialog text the
 * TV screen shows. The download test feeds a corrupted archive straight to
 * UpdateChecker.downloadUpdate, then downloads the intact one through the activity and inspects
 * the installer intent it starts.
 */
package app.vpn

import android.content.Intent
import android.content.pm.PackageManager
import backend.ApiServer
import com.zalrotec.freeze.tv.Screen
import com.zalrotec.freeze.tv.TvMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

/** The update site and the disk mirror are the backend stand-in; update.apk is a release signed with a test key. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApkArchive::class])
class UpdateCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ApiServer()
    /**
     * These resource bytes are published by both tests, either unchanged or with one byte altered.
     */
    private val apk = javaClass.getResourceAsStream("update.apk")!!.readBytes()
    private var screen: ActivityController<TvMainActivity>? = null

    @Before
    fun pointUpdatesAtTheStandIn() {
        app.getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
        // Each update host is mapped to the local server as a host=url pair, and the pairs are
        // joined by commas.
        System.setProperty("update.redirect", listOf("https://updates.example/", "https://cloud-api.yandex.net/")
            .joinToString(",") { "$it=http://${server.authority}/" })
    }

    @After
    fun stop() {
        // The safe calls tear down the activity only when the test launched one.
        screen?.pause()?.stop()?.destroy()
        // Clearing the property keeps later tests from inheriting the redirect.
        System.clearProperty("update.redirect")
        server.stop()
    }

    private fun launch(): TvMainActivity = Robolectric.buildActivity(TvMainActivity::class.java).also { screen = it }.setup().get()

    /** The update button's check (J20), once the check the screen runs at its start is done. */
    private fun check(activity: TvMainActivity): String {
        // Waits out the check the activity starts by itself, so the explicit check below does not
        // overlap it.
        Screen.waitFor { !TvMainActivity.updateCheckRunning.get() }
        activity.checkForUpdates(0)
        Screen.waitFor { Screen.dialog() != null }
        // The text is read before the dialog is dismissed, so the next check waits for a fresh
        // dialog.
        return Screen.text(activity).also { Screen.dialog()?.dismiss() }
    }

    @Test
    fun checkFindsNoneForTheSameReleaseAndSaysSoWhenANewerOneIsOut() {
        // The same timestamp as the installed release must give the no-updates text.
        server.publishUpdate(apk, 1_700_000_000_000L) // the installed release
        val activity = launch()
        assertTrue(check(activity).contains("Обновлений нет"))
        // A timestamp 86 400 000 ms (one day) later must report an update and show that date as
        // formatEpochDate renders it.
        server.publishUpdate(apk, 1_700_086_400_000L)
        val text = check(activity)
        assertTrue(text, text.contains("Доступно обновление") && text.contains(UpdateChecker.formatEpochDate(1_700_086_400_000L)))
    }

    @Test
    fun downloadRefusesACorruptApkThenVerifiesTheReleaseAndOpensTheInstallerThroughTheFileProvider() {
        // The installed app is signed with the release's key.
        val release = File(app.cacheDir, "release.apk").apply { writeBytes(apk) }
        // The installed package gets the release archive's signing info, so the signature check
        // passes for the intact APK.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            app.packageManager.getPackageArchiveInfo(release.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
        val progress = ArrayList<String>()
        // Decoding as ISO-8859-1 maps one char to one byte, so the index is a byte offset; the
        // byte 30 past the first manifest entry name is bumped, and the download still reaches
        // 100% but the archive no longer parses.
        val corrupt = apk.copyOf().also { val i = String(it, Charsets.ISO_8859_1).indexOf("AndroidManifest.xml") + 30; it[i] = (it[i] + 1).toByte() }
        server.publishUpdate(corrupt, 1_700_000_000_000L)
        // The corrupt file downloads fully ("100%") yet yields FAILED, with the parse error as the
        // last progress line.
        assertEquals(InstallOutcome.FAILED, UpdateChecker.downloadUpdate(app) { progress.add(it) })
        assertTrue(progress.toString(), progress.contains("Скачиваю... 100% (напрямую)"))
        assertEquals("Ошибка: Файл не распознан как APK", progress.last())

        // The menu's download (J21): progress dialog, download, check, then the installer.
        server.publishUpdate(apk, 1_700_000_000_000L)
        val activity = launch()
        activity.downloadUpdate()
        // Allows up to 10 s for the download to finish and for its progress dialog to close.
        Screen.waitFor(10_000) { !TvMainActivity.updateRunning.get() && activity.pendingDialog == null }
        assertEquals("Проверено — открываю установку…", TvMainActivity.updateStatus)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer must get a content URI from the app's file provider, not a file path.
        assertEquals("content://${app.packageName}.fileprovider/updates/update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}

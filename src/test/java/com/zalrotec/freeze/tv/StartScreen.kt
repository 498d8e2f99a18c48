package com.zalrotec.freeze.tv

import android.app.Activity
import backend.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): `mvn -q test -Dtest=StartScreen` launches the manifest's launcher activity
 * under Robolectric, with the backend stand-in on 127.0.0.1 (port from -Dapi.port, else a free one),
 * and prints what the screen shows. With -Dstart.accept=true the stand-in then accepts the shown
 * pairing code, as a user would on the account page, and the screen is printed again.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        val server = ApiServer(System.getProperty("api.port")?.toIntOrNull() ?: 0)
        try {
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity in the manifest")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, launch).setup().get()
            Screen.waitFor(3000) { server.pairings.isNotEmpty() && Screen.text(activity).contains("[image") }
            println("===== ${launch.component!!.className} (backend stand-in on ${server.authority}) =====")
            println(Screen.text(activity))
            if (System.getProperty("start.accept") == "true") {
                server.pairings.values.forEach { server.accept(it.code) }
                Screen.waitFor(6000) { Screen.text(activity).contains("Аккаунт:") && Screen.dialog() != null }
                println("===== after the code was accepted on the account page =====")
                println(Screen.text(activity))
            }
        } finally {
            server.stop()
        }
    }
}

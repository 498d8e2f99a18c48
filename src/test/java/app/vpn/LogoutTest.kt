/*
 * Checks logout against an ApiServer on loopback. A device is registered over HTTP to get a
 * session token. Logout must then remove that account on the server and empty AuthHelper.token. A
 * later silent relogin must not sign the account back in.
 */
package app.vpn

import android.content.Context
import backend.ApiServer
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Logging out ends the session on the backend (stand-in on 127.0.0.1) through RemoteLogTask. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = ApiServer()

    @After
    fun stop() = server.stop()

    @Test
    fun logoutPostsTheSessionTokenAndTheBackendForgetsIt() {
        // The api_host pref points AuthHelper at the local server.
        ctx.getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
        AuthHelper.appContext = ctx
        AuthHelper.token = JSONObject(URL("http://${server.authority}/api/auth/device_register").readText()).getString("token")
        assertEquals(1, server.accounts.size)

        AuthHelper.logout(ctx)
        // The account only disappears from the server some time after logout returns, so the test
        // polls for up to five seconds instead of checking at once.
        val deadline = System.currentTimeMillis() + 5_000L
        while (server.accounts.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(0, server.accounts.size)
        assertEquals("", AuthHelper.token)
    }

    @Test
    fun aLoggedOutAccountIsNotSignedInAgainByTheSilentRelogin() {
        ctx.getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
        AuthHelper.appContext = ctx
        val token = JSONObject(URL("http://${server.authority}/api/auth/device_register").readText()).getString("token")
        // Giving the account a password lets the credential login below succeed, so the session
        // being ended is a full login.
        val account = server.accounts.getValue(token).apply { password = "secret" }
        assertTrue(AuthHelper.loginWithCredentials(ctx, account.login, "secret").ok)

        AuthHelper.logout(ctx)
        val deadline = System.currentTimeMillis() + 5_000L
        while (server.accounts.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        server.accounts[token] = account // the account stays on the service; only the session ended
        // With the account back on the server, only the logout itself can make this relogin fail.
        assertFalse(AuthHelper.silentRelogin(ctx))
        assertEquals("", AuthHelper.token)
    }
}

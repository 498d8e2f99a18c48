/*
 * Checks that the Auto pick lands on the exit that accepts a connection. Both cached servers point
 * at loopback: one at a port with nothing listening, the other at a live listening socket.
 */
package app.vpn

import android.content.Context
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Auto server pick: exits are timed (StaleCheck, MeasureFunction) and the one that answers wins. */
@RunWith(RobolectricTestRunner::class)
class AutoExitPickTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val exit = ServerSocket(0)
    /**
     * The port is bound and released at once, so nothing listens on it while the test runs.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @After
    fun stop() {
        exit.close()
        // Clearing the cached list keeps these two servers out of later tests.
        AuthHelper.cachedServers = null
    }

    private fun server(id: String, port: Int) = JSONObject().put("id", id).put("name", id)
        .put("vless_links", JSONArray().put("vless://0b5c4f2e-1111-4222-8333-944455556666@127.0.0.1:$port?security=none&type=tcp#$id"))

    @Test
    fun thePickIsTheExitThatAnswers() {
        AuthHelper.cachedServers = JSONArray().put(server("nl", closedPort)).put(server("vps2b", exit.localPort))

        assertEquals("vps2b", AuthHelper.selectAutoRoute(ctx) { false }?.serverId)
    }
}

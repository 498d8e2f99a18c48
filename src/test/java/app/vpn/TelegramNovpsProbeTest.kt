/*
 * Tests how TelegramNovpsProbe races a direct DC connection against a relay named in the web-proxy
 * config. The relay is LocalWss on a loopback port and answers, while the direct DC host,
 * localhost on 443, does not. Each test first calls configure to write the proxy file and the pack
 * preferences. It then either resolves a network scope, builds candidates and races them, or
 * switches the feature on through RouteManager and waits on the shared pool. relay.opened counts
 * the relay connections each path made.
 */
package app.vpn

import android.content.Context
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class TelegramNovpsProbeTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val relay = LocalWss()

    @After
    fun stop() = relay.stop(1000)

    // The web-proxy config names the local relay; the pack points DC 2 at localhost, where nothing listens on 443.
    private fun configure(port: Int) {
        // Rewriting the file each time replaces any proxy config an earlier test left in filesDir.
        File(ctx.filesDir, "tg_cf_web_proxy.json").writeText(JSONObject().put("host", "127.0.0.1").put("port", port).toString())
        // Setting tg_cell_skip_dc_v1 to false keeps the direct DC among the candidates whatever
        // the network type, so the race below sees both kinds.
        ctx.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE).edit()
            .putString("tg_file_dc_hosts_v1", """{"2":"localhost"}""").putBoolean("tg_cell_skip_dc_v1", false).commit()
    }

    @Test
    fun raceFallsBackToTheRelayWhenTheDirectDcFails() {
        configure(relay.port)
        // The !! fails the test at once if no network scope resolves within the 3000 limit.
        val scope = TelegramNovpsProbe.resolveNetwork(ctx, 3000)!!
        val key = StickyKey(scope.key, 2, false)
        // The expected order puts the CF relay candidate ahead of the DIRECT one for DC 2.
        val candidates = TelegramNovpsProbe.buildCandidates(ctx, scope, 2, false, true)
        assertEquals(listOf(RouteTarget.CF, RouteTarget.DIRECT), candidates.map { it.kind })
        // The direct path to localhost:443 is refused, so the relay is the only candidate that can
        // win before the 5000 limit.
        val route = TelegramNovpsProbe.raceRoutes(scope, key, candidates, 5000)!!
        // closeReason carries the winner's id, which is "cf:" followed by the relay host.
        assertEquals("cf:127.0.0.1", route.closeReason)
        assertTrue(route.isOpen && TelegramNovpsProbe.ready.get())
        // The three bytes come back unchanged from pollFrame, which shows the frame went through
        // the relay and back.
        route.send(byteArrayOf(1, 2, 3))
        assertTrue(route.pollFrame()!!.contentEquals(byteArrayOf(1, 2, 3)))
        TelegramNovpsProbe.releaseRoute(route)
    }

    @Test
    fun switchingTelegramOnWarmsTheRelayRaceAndPoolsARouteToEachDc() {
        configure(relay.port)
        // ready is cleared first, so the later assertion proves the warm-up set it again.
        TelegramNovpsProbe.ready.set(false)
        RouteManager.refreshTelegramNovps(ctx)
        val deadline = System.currentTimeMillis() + 10000
        // Polls every 20 ms, for at most 10 s, until five routes are pooled, one for each of DCs 1
        // to 5.
        while (synchronized(poolLock) { pool.size } < 5 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(TelegramNovpsProbe.ready.get())
        val pooled = synchronized(poolLock) { pool.toList() }
        assertEquals(listOf(1, 2, 3, 4, 5), pooled.map { it.dc }.sorted())
        assertTrue(pooled.all { it.route.candidateId == "cf:127.0.0.1" && it.socket.isOpen })
        // Five of the six relay connections are the pooled routes; the test name ties the sixth to
        // the warm-up race.
        assertEquals(6, relay.opened.get())
        assertEquals(currentKey, activeKey)
        // Stopping NoVps must empty the pool and close every socket the snapshot above still
        // references.
        AntiblockUtils.stopNoVps(ctx)
        assertTrue(pool.isEmpty() && pooled.all { it.socket.closed.get() })
    }

    @Test
    fun raceWithEveryPathDeadGivesNoRoute() {
        // A port bound with 0 and then closed has no listener, so the relay config also points at
        // a dead port.
        val dead = ServerSocket(0).use { it.localPort }
        configure(dead)
        val scope = TelegramNovpsProbe.resolveNetwork(ctx, 3000)!!
        val candidates = TelegramNovpsProbe.buildCandidates(ctx, scope, 2, false, true)
        assertNull(TelegramNovpsProbe.raceRoutes(scope, StickyKey(scope.key, 2, false), candidates, 3000))
        assertTrue(TelegramNovpsProbe.lastFailure.startsWith("path-race-failed"))
        // The relay got no connection because the config sent the CF candidate to the dead port
        // instead.
        assertEquals(0, relay.opened.get())
    }

    @Test
    fun packDisablesBrokenRelayAndSkipsDirectDcOnCellular() {
        configure(relay.port)
        ctx.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE).edit()
            .putString("disabled_cf_hosts_v1", "127.0.0.1").remove("tg_cell_skip_dc_v1").commit()
        val wifi = TelegramNovpsProbe.resolveNetwork(ctx, 3000)!!.copy(cellular = false)
        // On Wi-Fi only direct:2 remains once the relay host is disabled.
        assertEquals(listOf("direct:2"), TelegramNovpsProbe.buildCandidates(ctx, wifi, 2, false, true).map { it.candidateId })
        val cell = wifi.copy(cellular = true)
        // On cellular, with the skip flag at its default, the direct DC is dropped as well.
        assertFalse(TelegramNovpsProbe.buildCandidates(ctx, cell, 2, false, true).any { it.kind == RouteTarget.DIRECT })
    }
}

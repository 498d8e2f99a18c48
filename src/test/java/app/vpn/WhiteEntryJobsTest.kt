package app.vpn

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.VlessEngine
import com.zalrotec.freeze.remote.WhitelistAutoRefresh
import com.zalrotec.freeze.remote.WhitelistRefreshJob
import backend.ApiServer
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** The white-entry jobs against a feed and entries served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WhiteEntryJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * A backlog of 50 lets TCP connects complete even though no test calls accept.
     */
    private val live = ServerSocket(0, 50, loopback)
    private val live2 = ServerSocket(0, 50, loopback)
    /**
     * The socket is closed right away, so this port refuses connections.
     */
    private val dead = ServerSocket(0).also { it.close() }.localPort
    private val server = ApiServer()
    /**
     * The feed is stored on the server one link per line, and assigning a string splits it back
     * into lines.
     */
    private var feed: String
        get() = server.whitelist.joinToString("\n")
        set(value) { server.whitelist = value.lines() }

    init {
        // api_host is set in init, before any test body runs, so every refresh reads from this
        // instance's server.
        ctx.getSharedPreferences("auth_369", 0).edit().putString("api_host", server.authority).commit()
    }

    private fun entry(port: Int, sec: String, name: String) =
        "vless://id@127.0.0.1:$port?type=tcp&security=$sec&flow=xtls-rprx-vision#$name"

    private fun lastGood() = ctx.getSharedPreferences("antiblock", 0).getString("white_last_good_WHITE_DIRECT", null)

    private fun joinProbation() =
        Thread.getAllStackTraces().keys.filter { it.name == "white-probation" }.forEach { it.join(20_000) }

    private val extra = ArrayList<ServerSocket>()

    @After
    fun stop() {
        // Prewarm is cancelled before probation threads are joined, and the VpnService counters
        // the hunt sets are reset under quarantineLock.
        PrewarmController.cancelPrewarm()
        joinProbation()
        extra.forEach { it.close() }
        synchronized(VpnService.quarantineLock) { VpnService.failTimestamps.clear() }
        VpnService.stormSkipCount = 0
        VpnService.settleUntilMs = 0L
        server.stop()
        live.close()
        live2.close()
    }

    @Test
    fun refreshMergesFeedAndKeepsOnlyEntriesThatAnswer() {
        // One live entry, one on the dead port and one non-link: fetched is 2, so the non-link is
        // dropped before counting, and only "a" survives the check.
        feed = entry(live.localPort, "reality", "a") + "\n" + entry(dead, "reality", "dead") + "\nnot-a-link\n"
        val first = WhitelistManager.refreshPool(ctx, 0, true)
        assertEquals(listOf("a"), WhitelistManager.getWhitelist(ctx).map { it.label })
        assertEquals(2, first.fetched)
        assertTrue(first.contentChanged)

        // The second feed has only "b"; "a" stays in the verified list, so the refresh merges
        // rather than replaces, and addedCount is 1.
        feed = entry(live.localPort, "tls", "b")
        val second = WhitelistManager.refreshPool(ctx, 0, true)
        assertEquals(listOf("a", "b"), WhitelistManager.getVerifiedWhitelist(ctx).map { it.label })
        assertEquals(1, second.addedCount)
    }

    @Test
    fun whileTheVpnRunsTheFeedComesThroughTheCoresSocks() {
        feed = entry(live.localPort, "reality", "a")
        // The core's SOCKS port is fixed; another test run on this machine may hold it for a moment.
        val deadline = System.currentTimeMillis() + 15_000L
        // startEngine returns false while the SOCKS port is held; it is retried every 200 ms and
        // the test fails after 15 s.
        while (!VpnState.startEngine(ctx, entry(live2.localPort, "none", "exit"), false, emptyList())) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(200)
        }
        // With tunnelRunning set, the refresh goes through the core, and the finally block
        // restores the flag and engine state even if the assertion fails.
        AntiblockVpnService.tunnelRunning = true
        try {
            assertEquals(1, WhitelistManager.refreshPool(ctx, 0, true).fetched)
        } finally {
            AntiblockVpnService.tunnelRunning = false
            VpnState.reset()
        }
    }

    @Test
    fun offVpnRefreshOnValidatedCellReadsTheFeedOnTheCellNetwork() {
        feed = entry(live.localPort, "reality", "a")
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val cell = ShadowNetworkCapabilities.newInstance()
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cell).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cell).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Every network is given validated cellular internet capabilities.
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, cell) }
        assertTrue(WhitelistAutoRefresh.runBlocking(ctx, "test"))
        assertEquals(listOf("a"), WhitelistManager.getVerifiedWhitelist(ctx).map { it.label })
        // Without a physical network the cell feed is not read on another one.
        shadowOf(cm).clearAllNetworks()
        // With no networks left, the stale refresh fetches nothing.
        assertEquals(0, WhitelistManager.refreshPoolIfStale(ctx, 0, false, true, true, true).fetched)
    }

    @Test
    fun huntPicksAnsweringEntryQuarantinesDeadOneAndProbationSavesLastGood() {
        val a = entry(live.localPort, "reality", "a")
        val b = entry(live2.localPort, "reality", "b")
        // Two more listening sockets go into extra so stop closes them.
        val others = List(2) { ServerSocket(0, 50, loopback) }.also { extra += it }
        val answering = listOf(a, entry(others[0].localPort, "tls", "c"), entry(others[1].localPort, "tls", "d"))
        feed = (answering + b).joinToString("\n")
        WhitelistManager.refreshPool(ctx, 0, true)
        // Closing live2 after the refresh lets "b" into the pool but makes it fail during the
        // hunt.
        live2.close()

        // startPrewarm must return a thread; the test then waits up to 10 s for it to finish.
        PrewarmController.startPrewarm(ctx, ChainMode.WHITE_DIRECT.ordinal, true, false)!!.join(10_000)
        assertFalse(PrewarmController.prewarming || PrewarmController.startWorker.get() != null)
        val picked = PrewarmController.pendingProbation.get()?.carrierUri
        // Any of the three answering entries may be picked.
        assertTrue(picked in answering)
        assertTrue(PrewarmController.quarantineByAlias[b]!!.untilMs > System.currentTimeMillis())
        assertNull(PrewarmController.quarantineByAlias[picked])
        // The status reports four TCP attempts and three live entries.
        assertEquals("Проверка: TCP 4/4 · живых 3", PrewarmController.progress?.status)
        // Quarantining the pick before probation ends checks that the promotion clears the
        // deadline but keeps the failure count at 1.
        PrewarmController.quarantine(picked!!, System.currentTimeMillis())

        joinProbation()
        assertEquals(picked, lastGood())
        // The promotion made it the working carrier and cleared its quarantine deadline, keeping the count.
        assertEquals(picked, ctx.getSharedPreferences("antiblock", 0).getString("white_working_WHITE_DIRECT", null))
        val record = PrewarmController.quarantineByAlias[picked]!!
        assertEquals(0L to 1, record.untilMs to record.failures)
    }

    @Test
    fun whenHalfTheEntriesFailTheWaveQuarantinesNoneAndSettles() {
        val a = entry(live.localPort, "reality", "a")
        val b = entry(live2.localPort, "reality", "b")
        feed = "$a\n$b"
        WhitelistManager.refreshPool(ctx, 0, true)
        // With one of two entries closed, half the wave fails; the wave quarantines neither, sets
        // stormSkipCount to 1 and sets a settle deadline.
        live2.close()

        PrewarmController.startPrewarm(ctx, ChainMode.WHITE_DIRECT.ordinal, true, false)!!.join(10_000)
        assertNull(PrewarmController.quarantineByAlias[b])
        assertEquals(1, VpnService.stormSkipCount)
        // The 2 500 ms slack also accepts a deadline set during the run that has already passed.
        assertTrue(VpnService.settleUntilMs > System.currentTimeMillis() - 2_500L)
    }

    @Test
    fun serviceStartedInWhitelistModeHuntsAWhiteEntry() {
        val a = entry(live.localPort, "reality", "a")
        feed = a
        WhitelistManager.refreshPool(ctx, 0, true)
        // Manual route mode with mode 13 and an exit link stored for the current server; the test
        // name ties this setup to whitelist mode.
        ctx.getSharedPreferences("antiblock", 0).edit().putString("route_mode", "manual").putInt("mode", 13)
            .putString("vless_uri_" + ServerStore.currentServerId, entry(live2.localPort, "none", "exit")).commit()
        ShadowVpnService.setPrepareResult(null)
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.video" })
        ctx.getSharedPreferences("antiblock_apps", 0).edit().putStringSet("selected", setOf("org.example.video")).commit()
        // The engine must run before START, or the service stops at once.
        assertTrue(VpnState.startVless(ctx, entry(live2.localPort, "none", "exit"), false, emptyList(), emptyList()).ok)
        val start = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.START")
        val service = Robolectric.buildService(AntiblockVpnService::class.java, start).create().startCommand(0, 1)
        try {
            val deadline = System.currentTimeMillis() + 10_000L
            // Idles the main looper every 20 ms, for up to 10 s, until the hunt queues a probation
            // pick.
            while (PrewarmController.pendingProbation.get() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(AutoFailover.searching)
            assertEquals(a, PrewarmController.pendingProbation.get()?.carrierUri)
            // An exit link is configured, so the pick is carried in front of it as a CHAIN route.
            assertEquals(ChainMode.CHAIN, PrewarmController.pendingProbation.get()?.routeKind)
            // The exit-check pass tried the entry in front of the exit (the TV's check reports -1) and recorded it.
            assertTrue(ExitChecker.keyFor(a) in VpnState.provenKeys)
        } finally {
            // The finally block destroys the service and resets VpnState even when an assertion
            // fails.
            service.destroy()
            VpnState.reset()
        }
    }

    @Test
    fun prewarmKeepsPoolWarmAndCancelStopsIt() {
        feed = entry(live.localPort, "reality", "a")
        // warming is set by hand, so its later false value shows that WarmTask cleared it.
        PrewarmController.warming.set(true)
        WarmTask(true, ctx, false, 0, 1).run()
        assertEquals(1, WhitelistManager.getVerifiedWhitelist(ctx).size)
        assertFalse(PrewarmController.warming.get())
        assertTrue(PrewarmController.lastStatus.contains("refresh ok n=1"))

        PrewarmController.startPrewarm(ctx, ChainMode.WHITE_DIRECT.ordinal, true, false)!!.join(10_000)
        // Cancelling before probation completes means no last-good entry is saved.
        PrewarmController.cancelPrewarm()
        joinProbation()
        assertNull(lastGood())
    }

    @Test
    fun refreshJobIsScheduledAndItsGatesHold() {
        WhitelistAutoRefresh.install(ctx as Application)
        // single fails unless exactly one pending job has id 36936.
        val job = ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single { it.id == 36936 }
        assertEquals(WhitelistRefreshJob::class.java.name, job.service.className)

        feed = entry(live.localPort, "reality", "a")
        AntiblockVpnService.tunnelRunning = true
        // The refresh is refused while the tunnel runs.
        assertFalse(WhitelistAutoRefresh.runBlocking(ctx, "test"))
        AntiblockVpnService.tunnelRunning = false
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Wi-Fi with internet on the active network lets the refresh run.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertTrue(WhitelistAutoRefresh.runBlocking(ctx, "test"))
        assertEquals(1, WhitelistManager.getVerifiedWhitelist(ctx).size)
        // An immediate second run is refused; removing whitelist_prefetch_at below clears that
        // gate, so the later checks test only the network gate.
        assertFalse(WhitelistAutoRefresh.runBlocking(ctx, "test"))
        ctx.getSharedPreferences("antiblock", 0).edit().remove("whitelist_prefetch_at").apply()
        val cell = ShadowNetworkCapabilities.newInstance()
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cell).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Cellular without VALIDATED is refused, unlike the validated cell network in the earlier
        // test.
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, cell) }
        assertFalse(WhitelistAutoRefresh.runBlocking(ctx, "test"))
        // With no networks at all, the refresh is refused.
        shadowOf(cm).clearAllNetworks()
        assertFalse(WhitelistAutoRefresh.runBlocking(ctx, "test"))
    }

    @Test
    fun anEntryLinksTransportAndVisionFlowReachTheCore() {
        val ws = VlessEngine.parseVlessUri("vless://id@127.0.0.1:443?type=ws&security=tls&path=%2Fws&host=cdn.example#w")!!
        // generateConfig's first outbound must carry the link's ws path and Host header in
        // streamSettings.
        val wsStream = JSONObject(VlessEngine.generateConfig(ws)).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        assertEquals("/ws", wsStream.getJSONObject("wsSettings").getString("path"))
        assertEquals("cdn.example", wsStream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        val grpc = VlessEngine.parseVlessUri("vless://id@127.0.0.1:443?type=grpc&serviceName=tun#g")!!
        val grpcStream = JSONObject(VlessEngine.generateConfig(grpc)).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        assertEquals("tun", grpcStream.getJSONObject("grpcSettings").getString("serviceName"))
        // describeUri keeps the vision flow parameter.
        assertTrue(VlessEngine.describeUri(entry(live.localPort, "reality", "a")).contains("flow=xtls-rprx-vision"))
    }
}

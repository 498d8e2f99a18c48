/*
 * Drives AntiblockVpnService under Robolectric through its intent actions: start, stop, reload,
 * transport restart, app rebind, engine handoff, policy, route failure, and always-on and
 * null-intent starts. Most tests call startConnected, which starts the engine through VpnState,
 * launches the service with START and waits for tunnelRunning. Later actions go to the same
 * ServiceController through withIntent and startCommand, with rising start ids. Recoveries run on
 * the main looper, so idleUntil advances its clock until engineState names the finished recovery.
 * tearDown destroys a service that is still running and resets VpnState, whose static state is
 * shared by every test.
 */
package com.zalrotec.freeze.remote

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.vpn.AuthHelper
import app.vpn.ChatPlatform
import app.vpn.AutoFailover
import app.vpn.FailoverMode
import app.vpn.RouteManager
import app.vpn.VpnState
import java.io.File
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AntiblockVpnServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<AntiblockVpnService>? = null

    @After
    fun tearDown() {
        // A service that already stopped itself is not destroyed a second time.
        if (AntiblockVpnService.tunnelRunning) controller?.destroy()
        VpnState.reset()
    }

    /**
     * Polls every 20 ms, for up to 5 s of real time, idling the main looper each pass so work
     * posted by background threads runs.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000L
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs the main looper in 500 ms steps of its clock until [done] or 8 s of real time. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000L
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        }
    }

    /** The engine runs, then the service is started explicitly and its readiness wait ends. */
    private fun startConnected(
        startRoute: () -> Boolean = { VpnState.startVless(ctx, "vless://0000@127.0.0.1:443?security=none#test", false, emptyList(), emptyList()).ok }
    ): AntiblockVpnService {
        ShadowVpnService.setPrepareResult(null) // the user granted VPN consent
        // The app is installed so the selected set names a real package for the tun's allowed
        // list.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.video" })
        ctx.getSharedPreferences("antiblock_apps", 0).edit().putStringSet("selected", setOf("org.example.video")).commit()
        assertTrue(startRoute())
        val start = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.START")
        val service = Robolectric.buildService(AntiblockVpnService::class.java, start).create().startCommand(0, 1)
            .also { controller = it }.get()
        waitFor { AntiblockVpnService.tunnelRunning }
        return service
    }

    @Test
    fun explicitStartBuildsTunStartsTun2socksAndPostsNotification() {
        val service = startConnected()

        assertTrue(AntiblockVpnService.tunnelRunning)
        val tun = ShadowVpnServiceBuilder.established(service)
        assertEquals(listOf("10.0.0.2/32"), tun.addresses)
        assertEquals(listOf("org.example.video"), tun.allowedApplications)
        val conf = File(service.cacheDir, "tproxy.conf").readText()
        // tproxy.conf points tun2socks at port 10818 on loopback, the same inbound port the engine
        // config uses in the warp test.
        assertTrue(conf, conf.contains("port: 10818") && conf.contains("address: '127.0.0.1'"))
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(9910)
        assertEquals("antiblock_vpn", posted.channelId)
        assertEquals(9910, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun notificationStopActionStopsServiceAndRemovesNotification() {
        val service = startConnected()
        val manager = ctx.getSystemService(NotificationManager::class.java)
        // The first notification action is stop; its PendingIntent's saved intent is replayed as
        // the next start command.
        val stop = shadowOf(shadowOf(manager).getNotification(9910).actions[0].actionIntent).savedIntent

        controller!!.withIntent(stop).startCommand(0, 2)

        assertFalse(AntiblockVpnService.tunnelRunning)
        assertFalse(VpnState.running)
        assertNull(shadowOf(manager).getNotification(9910))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startWithoutRunningEngineFailsAndStops() {
        ShadowVpnService.setPrepareResult(null)
        val start = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.START")
        // No engine was started, so the readiness wait fails and the service stops itself.
        val service = Robolectric.buildService(AntiblockVpnService::class.java, start).create().startCommand(0, 1).get()

        waitFor { shadowOf(service).isStoppedBySelf }

        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(AntiblockVpnService.tunnelRunning)
        assertNull(ShadowVpnServiceBuilder.established(service))
        assertEquals("\u274c VPN route is not ready", AntiblockVpnService.statusText)
    }

    @Test
    fun requestStopTicketOpensWhenServiceIsDestroyed() {
        startConnected()
        // requestStop registers one latch in stopLatches and sends a STOP intent.
        RouteManager.requestStop(ctx, "legacy", "unspecified")
        val latch = synchronized(AntiblockVpnService.stopLatches.h) { AntiblockVpnService.stopLatches.h.values.single() }

        // Skips unrelated started services until the STOP intent, which is then delivered before
        // destroy.
        val sent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.action == "com.zalrotec.freeze.antiblock.STOP" }
        controller!!.withIntent(sent).startCommand(0, 2)
        controller!!.destroy()

        // The latch count reaches 0 once the service is destroyed.
        assertEquals(0L, latch.count)
        assertFalse(AntiblockVpnService.tunnelRunning)
    }

    @Test
    fun alwaysOnStartRestoresTheStoredRoute() {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.video" })
        ctx.getSharedPreferences("antiblock_apps", 0).edit().putStringSet("selected", setOf("org.example.video")).commit()
        ctx.getSharedPreferences("antiblock", 0).edit().putString("vless_uri", "vless://0000@127.0.0.1:443#stored").commit()
        // The always-on intent carries no START action, so the service must fall back to the
        // stored vless_uri.
        val alwaysOn = Intent("android.net.VpnService").setClass(ctx, AntiblockVpnService::class.java)
        controller = Robolectric.buildService(AntiblockVpnService::class.java, alwaysOn).create().startCommand(0, 1)

        waitFor { AntiblockVpnService.tunnelRunning }

        assertTrue(AntiblockVpnService.tunnelRunning)
        assertEquals("vless://0000@127.0.0.1:443#stored", VpnState.currentUri())
    }

    @Test
    fun warpStartRunsTheCoreOnTheRemoteWarpSocksServer() {
        // warp_remote supplies the SOCKS host and port, and the finally block clears the cache for
        // other tests.
        AuthHelper.cachedServers = JSONArray().put(JSONObject().put("id", "warp_remote").put("host", "127.0.0.1").put("socks_port", 1080))
        try {
            val started = RouteManager.startWarp(ctx, false, emptyList())

            assertTrue(started.ok)
            assertEquals("socks://127.0.0.1:1080", RouteManager.socksUrl())
            assertTrue(VpnState.isEpochLive(started.handle.toInt()))
            // The core's first inbound listens on 10818 whatever the remote SOCKS port is.
            assertEquals(10818, JSONObject(VpnState.lastConfig).getJSONArray("inbounds").getJSONObject(0).getInt("port"))
            // startWarp also starts the service with START.
            assertEquals("com.zalrotec.freeze.antiblock.START", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
        } finally {
            AuthHelper.cachedServers = null
        }
    }

    @Test
    fun warpTunnelIsShownAsAnExternalProxy() {
        AuthHelper.cachedServers = JSONArray().put(JSONObject().put("id", "warp_remote").put("host", "127.0.0.1").put("socks_port", 1080))
        try {
            val service = startConnected { RouteManager.startWarp(ctx, false, emptyList()).ok }

            // The expected escaped title is the external-proxy label named in the test name,
            // compared as written.
            assertEquals("\ud83d\udfe0 \u0412\u043d\u0435\u0448\u043d\u0438\u0439 \u043f\u0440\u043e\u043a\u0441\u0438 \u0432\u043a\u043b\u044e\u0447\u0451\u043d", service.buildStatus().title)
        } finally {
            AuthHelper.cachedServers = null
        }
    }

    @Test
    fun ruRulesReloadRestartsTheCoreWithTheSavedDomains() {
        startConnected()
        // The reload must raise routeEpoch, so the current value is kept to detect the change.
        val epoch = VpnState.routeEpoch.get()
        RuDirectDomains.save(ctx, listOf("example.ru"))
        val reload = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.LANE_RELOAD")
            .putExtra("refresh_ru_rules", true)

        controller!!.withIntent(reload).startCommand(0, 2)
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 8000L
        // Advances the looper 500 ms per pass, for up to 8 s, until the epoch moves.
        while (VpnState.routeEpoch.get() == epoch && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            looper.idleFor(java.time.Duration.ofMillis(500))
        }
        // After the epoch changes, the test waits for the tunnel to be back and no recovery to be
        // active.
        waitFor { AntiblockVpnService.tunnelRunning && controller!!.get().activeRecovery == null }

        assertEquals(listOf("example.ru"), VpnState.ruDomains)
        assertTrue(VpnState.isEpochLive(controller!!.get().routeEpoch))
        assertTrue(AntiblockVpnService.tunnelRunning)
    }

    @Test
    fun aConnectAndDisconnectSessionIsCountedInTheUsageStats() {
        startConnected()
        // 90 s on the shadow clock becomes "1м 30с" in the second line of the compact stats.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        val stop = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.STOP")

        controller!!.withIntent(stop).startCommand(0, 2)

        val snap = VpnUsageStats.snapshot(ctx)
        assertFalse(snap.sessionActive)
        assertEquals("Время: 1м 30с всего", VpnUsageStats.formatCompact(snap).lines()[1])
    }

    @Test
    fun transportRestartRestartsTheCoreAndRebuildsTheTunThroughFinishRecovery() {
        val service = startConnected()
        val epoch = service.routeEpoch
        // TRANSPORT_RESTART is sent with the live epoch, so it is accepted and ends with a higher
        // epoch.
        val restart = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.TRANSPORT_RESTART")
            .putExtra("route_epoch", epoch).putExtra("reason", "test transport")

        controller!!.withIntent(restart).startCommand(0, 2)
        idleUntil { AntiblockVpnService.engineState == "idle after full_restart" }

        assertEquals("idle after full_restart", AntiblockVpnService.engineState)
        assertTrue(service.routeEpoch > epoch && VpnState.isEpochLive(service.routeEpoch))
        assertTrue(AntiblockVpnService.tunnelRunning && service.tunDescriptor != null)
    }

    @Test
    fun changedAppListRebindsTheTunThroughFinishRecovery() {
        val service = startConnected()
        val epoch = service.routeEpoch
        // Kept by reference, so the !== check below proves the rebind built a new descriptor.
        val oldTun = service.tunDescriptor
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.music" })
        ctx.getSharedPreferences("antiblock_apps", 0).edit()
            .putStringSet("selected", setOf("org.example.video", "org.example.music")).commit()

        controller!!.withIntent(Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.RESTART_APPS"))
            .startCommand(0, 2)
        idleUntil { AntiblockVpnService.engineState == "idle after tun_rebind" }

        assertEquals("idle after tun_rebind", AntiblockVpnService.engineState)
        // A tun rebind keeps the route epoch, unlike a full restart.
        assertEquals(epoch, service.routeEpoch)
        assertTrue(AntiblockVpnService.tunnelRunning && service.tunDescriptor !== oldTun)
        assertEquals(listOf("org.example.music", "org.example.video"),
            ShadowVpnServiceBuilder.established(service).allowedApplications.sorted())
    }

    @Test
    fun lanAliasRecheckOnCellWithTelegramInTheTunRequestsATunRebind() {
        val service = startConnected()
        // Telegram is added to the selected apps after start, and the active network turns
        // cellular.
        ctx.getSharedPreferences("antiblock_apps", 0).edit()
            .putStringSet("selected", setOf("org.example.video", "org.telegram.messenger")).commit()
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)!!
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        // The engine check sees the lan-alias state change from false to true and queues a
        // TUN_REBIND whose reason ends with the "test" label.
        AntiblockVpnService.postEngineCheck(service, "test")
        shadowOf(Looper.getMainLooper()).idle()

        val pending = service.pendingRecovery!!
        assertEquals(AntiblockVpnService.RecoveryKind.TUN_REBIND, pending.kind)
        assertEquals("telegram-lan-alias false\u2192true test", pending.reason)
    }

    @Test
    fun periodicTasksTickOnTheMainHandlerWhileTheTunnelRuns() {
        startConnected()
        val usage = ctx.getSharedPreferences("vpn_usage_stats", 0)
        // Samples are cleared so only the ticks below can fill them.
        RouteManager.vpsSample = null
        RouteManager.probeSamples.clear()
        val looper = shadowOf(Looper.getMainLooper())

        // One idle of 60 s fires the 60 s usage tick once (60 000 ms banked) and the 30 s probe
        // tick.
        looper.idleFor(Duration.ofSeconds(60))
        // The 60 s tick banks the session's time; the 30 s tick probes one platform and the VPS exit.
        assertEquals(60_000L, usage.getLong("all_duration_ms", 0L))
        waitFor { RouteManager.vpsSample != null }
        // The VPS sample fails because the test exit is not reachable.
        assertEquals(false, RouteManager.vpsSample?.ok)
        // Only Discord and YouTube are probed when none of the tunnel's apps is Telegram or an AI service.
        val probed = RouteManager.probeSamples.keys
        assertTrue(probed.toString(), probed.isNotEmpty() && setOf(ChatPlatform.YOUTUBE, ChatPlatform.DISCORD).containsAll(probed))

        // A second minute doubles the banked time to 120 000 ms.
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(120_000L, usage.getLong("all_duration_ms", 0L))
    }

    private fun action(name: String) = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.$name")

    @Test
    fun engineChangedRebindsOnlyWithAValidHandoffToken() {
        val service = startConnected()
        val epoch = service.routeEpoch
        // A token issued for epoch - 1 is released without an ack, and no recovery is queued.
        val (staleId, stale) = RouteManager.issueHandoff(epoch - 1)
        controller!!.withIntent(action("ENGINE_CHANGED").putExtra("route_epoch", epoch - 1).putExtra("handoff_token", staleId))
            .startCommand(0, 2)

        assertEquals(0L, stale.latch.count)
        assertFalse(stale.acked.get())
        assertNull(service.pendingRecovery)

        val (id, token) = RouteManager.issueHandoff(epoch)
        // A token for the live epoch is acked, triggers a tun rebind and is removed from
        // handoffTokens.
        controller!!.withIntent(action("ENGINE_CHANGED").putExtra("route_epoch", epoch).putExtra("handoff_token", id))
            .startCommand(0, 3)
        assertTrue(token.acked.get())
        idleUntil { AntiblockVpnService.engineState == "idle after tun_rebind" }

        assertEquals("idle after tun_rebind", AntiblockVpnService.engineState)
        assertTrue(AntiblockVpnService.handoffTokens.isEmpty())
        assertTrue(service.logFile!!.readText().contains("ACTION_ENGINE_CHANGED: engine changed, rebind=true, epoch=$epoch"))
    }

    @Test
    fun policyChangeRearmsAndRebindsAndStatusRefreshRepostsTheNotification() {
        val service = startConnected()
        val warpGeneration = app.vpn.WarpRetryWorker.generation.get()
        controller!!.withIntent(action("POLICY_CHANGED").putExtra("reason", "test policy")).startCommand(0, 2)

        // A policy change bumps the warp retry generation by one and disarms auto-failover before
        // rebinding.
        assertEquals(warpGeneration + 1, app.vpn.WarpRetryWorker.generation.get())
        assertTrue(service.logFile!!.readText().contains("Auto-failover DISARMED (test policy)"))
        idleUntil { AntiblockVpnService.engineState == "idle after tun_rebind" }
        assertEquals("idle after tun_rebind", AntiblockVpnService.engineState)

        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        // The notification is cancelled, so STATUS_REFRESH must post it again.
        manager.cancel(9910)
        controller!!.withIntent(action("STATUS_REFRESH")).startCommand(0, 3)
        assertEquals("antiblock_vpn", shadowOf(manager).getNotification(9910).channelId)
    }

    @Test
    fun routeFailureFailsOnlyTheLiveRoute() {
        val service = startConnected()
        val epoch = service.routeEpoch
        // A failure for epoch + 5 does not match the live route and is ignored.
        controller!!.withIntent(action("ROUTE_FAILURE").putExtra("route_epoch", epoch + 5)).startCommand(0, 2)
        assertTrue(AntiblockVpnService.tunnelRunning)

        // A failure for the live epoch stops the tunnel, sets the escaped status text and stops
        // the service.
        controller!!.withIntent(action("ROUTE_FAILURE").putExtra("route_epoch", epoch).putExtra("reason", "owner lost")).startCommand(0, 3)

        assertFalse(AntiblockVpnService.tunnelRunning)
        assertEquals("\u274c \u0417\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", AntiblockVpnService.statusText)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun nullIntentRestartAfterUserStopStaysStopped() {
        // user_stopped makes a null-intent restart return START_NOT_STICKY without starting the
        // readiness probe.
        ctx.getSharedPreferences("antiblock_vpn_state", 0).edit().putBoolean("user_stopped", true).commit()
        val service = Robolectric.buildService(AntiblockVpnService::class.java).create().get()

        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(service.readinessProbing)
    }

    @Test
    fun queuedRecoveriesMergeIntoOnePerEpoch() {
        val service = startConnected()
        val epoch = service.routeEpoch
        // The first rebind is queued. The full restart upgrades it to FULL_RESTART with reason
        // "transport" while keeping rebind true, and the later rebind merges in without changing
        // the reason.
        assertTrue(AntiblockVpnService.requestTunRebind(service, "apps"))
        AntiblockVpnService.requestFullRestart(service, "transport", epoch)
        AntiblockVpnService.requestTunRebind(service, "apps again")

        val pending = service.pendingRecovery!!
        assertEquals(AntiblockVpnService.RecoveryKind.FULL_RESTART, pending.kind)
        assertEquals("transport", pending.reason)
        assertTrue(pending.rebind)
        // A recovery for an older epoch is refused and leaves the pending one unchanged.
        assertFalse(service.queueRecovery(AntiblockVpnService.RecoveryKind.TUN_REBIND, "old", false, 0L, 0L, epoch - 1, null))
        assertEquals(pending, service.pendingRecovery)
    }

    @Test
    fun aFullRestartRequestedWhileATunRebindRunsRunsAfterIt() {
        val service = startConnected()
        val epoch = service.routeEpoch
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.music" })
        ctx.getSharedPreferences("antiblock_apps", 0).edit().putStringSet("selected", setOf("org.example.music")).commit()
        controller!!.withIntent(action("RESTART_APPS")).startCommand(0, 2)
        // Waits until the TUN_REBIND is actually running, so the restart below arrives
        // mid-recovery and must run after it.
        idleUntil { service.activeRecovery?.kind == AntiblockVpnService.RecoveryKind.TUN_REBIND }

        controller!!.withIntent(action("TRANSPORT_RESTART").putExtra("route_epoch", epoch).putExtra("reason", "test transport"))
            .startCommand(0, 3)
        idleUntil { AntiblockVpnService.engineState == "idle after full_restart" }

        assertEquals("idle after full_restart", AntiblockVpnService.engineState)
        assertTrue(service.routeEpoch > epoch && AntiblockVpnService.tunnelRunning && service.tunDescriptor != null)
    }

    @Test
    fun routeModeDecidesWhetherAutoFailoverIsArmed() {
        val service = startConnected()
        val exit = "vless://0000@127.0.0.1:443#exit"
        // Each call clears the antiblock prefs, writes the route mode and its Int or Boolean
        // flags, disarms, then rearms.
        fun rearm(mode: String, vararg flags: Pair<String, Any>): Pair<Boolean, FailoverMode?> {
            val edit = ctx.getSharedPreferences("antiblock", 0).edit().clear().putString("route_mode", mode)
            for ((key, value) in flags) if (value is Int) edit.putInt(key, value) else edit.putBoolean(key, value as Boolean)
            edit.commit()
            AutoFailover.disarm()
            AutoFailover.mode = null
            assertTrue(AntiblockVpnService.rearmAutoFailover(service, exit, "test"))
            return AutoFailover.armed to AutoFailover.mode
        }

        // auto, no_vps, vps_only and manual with exit_down all leave failover unarmed.
        assertEquals(false to null, rearm("auto"))
        assertEquals(false to null, rearm("no_vps", "auto_failover" to true))
        assertEquals(false to null, rearm("vps_only"))
        assertEquals(false to null, rearm("manual", "exit_down" to true))
        // Manual with auto_failover arms DIRECT with a 24 s check interval; manual with mode 13
        // arms DIRECT with 280.
        assertEquals(true to FailoverMode.DIRECT, rearm("manual", "auto_failover" to true))
        assertEquals(24, AutoFailover.checkIntervalSec)
        assertEquals(true to FailoverMode.DIRECT, rearm("manual", "mode" to 13))
        assertEquals(280, AutoFailover.checkIntervalSec)
    }

    @Test
    fun defaultNetworkChangeRequestsAFullRestartForTheNewNetwork() {
        val service = startConnected()
        // A Wi-Fi network with id 4242 stands apart from the one the tunnel started on.
        val network = org.robolectric.shadows.ShadowNetwork.newInstance(4242)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)

        // The callback queues a FULL_RESTART whose handoff records the new network type.
        service.networkCallback!!.onCapabilitiesChanged(network, caps)

        val pending = service.pendingRecovery!!
        assertEquals(AntiblockVpnService.RecoveryKind.FULL_RESTART, pending.kind)
        assertEquals("network change wifi", pending.reason)
        assertEquals("wifi", pending.handoff!!.type)
    }

    @Test
    fun remoteSchemeSwitchHandsTheNewRouteToTheRunningTunnel() {
        val service = startConnected()
        val link = "vless://1111@127.0.0.1:443?security=none#assigned"
        // The assigned link is stored for the selected server, so the switch hands it to the
        // tunnel.
        ctx.getSharedPreferences("antiblock", 0).edit().putString("vless_uri_" + AuthHelper.selectedServer, link).commit()
        var switched: Boolean? = null
        // switchScheme runs on its own thread because it returns only after the loop below
        // delivers its ENGINE_CHANGED intent to the service.
        Thread { switched = app.vpn.RemoteSchemeTransition.switchScheme(ctx, "legacy", "v2") }.start()

        val deadline = System.currentTimeMillis() + 8000L
        while (switched == null && System.currentTimeMillis() < deadline) {
            val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            if (sent?.action == "com.zalrotec.freeze.antiblock.ENGINE_CHANGED") controller!!.withIntent(sent).startCommand(0, 2)
            Thread.sleep(20)
        }
        idleUntil { AntiblockVpnService.engineState == "idle after tun_rebind" }

        assertEquals(true, switched)
        assertEquals(link, VpnState.currentUri())
        assertTrue(VpnState.isEpochLive(service.routeEpoch) && AntiblockVpnService.tunnelRunning)
        assertEquals("idle after tun_rebind", AntiblockVpnService.engineState)
    }

    @Test
    fun schemeRollbackWithoutARouteToRestoreAsksTheServiceToFailTheRoute() {
        val service = startConnected()
        val epoch = service.routeEpoch
        // freezeVpnGeneration returns the live epoch, which rollback then names.
        assertEquals(epoch, VpnState.freezeVpnGeneration(epoch))

        app.vpn.RemoteSchemeTransition.rollback(true, null, null, epoch, epoch, null, true, ctx, "scheme lost")

        // The first started service carrying route_epoch must be ROUTE_FAILURE for the live epoch.
        val sent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
            .first { it.hasExtra("route_epoch") }
        assertEquals("com.zalrotec.freeze.antiblock.ROUTE_FAILURE", sent.action)
        assertEquals(epoch, sent.getIntExtra("route_epoch", 0))
    }
}

/*
 * Drives TrustedWifiAutoVpn through Robolectric's connectivity and Wi-Fi shadows. Each test builds
 * one Wi-Fi network with wifi() and sends a connectivity broadcast. It then watches the stored
 * fingerprints and trusted pairs, the posted notification, the next started service and VpnState.
 * Arriving home records the network and stops a running AntiblockVpnService. Leaving restarts the
 * VPN from the last route, while a missing route, an unpaid subscription or a newer network event
 * each keeps it off. setUp and tearDown reset the process-wide state the objects share, because it
 * outlives each test.
 */
package com.zalrotec.freeze.remote

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import app.vpn.AuthHelper
import app.vpn.VpnState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** Robolectric's Wi-Fi and connectivity set to a home network and then another; the gateway is 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class TrustedWifiAutoVpnTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Set only by startConnected, and destroyed in tearDown while the tunnel still runs.
     */
    private var controller: ServiceController<AntiblockVpnService>? = null
    /**
     * A VLESS link to the loopback address that VpnState.startEngine accepts as the user's last
     * route.
     */
    private val route = "vless://0000@127.0.0.1:443?security=none#test"

    @Before
    fun setUp() {
        // Clearing these means waits on lastAutostartCancelWhy see only the reason produced by
        // this test.
        TrustedWifiAutoVpn.lastActionKey = ""
        TrustedWifiAutoVpn.lastAutostartCancelWhy = ""
        // With no stored fingerprints, arriveHome's wait succeeds only once the new network has
        // been saved.
        WifiL3Fingerprint.clear(ctx)
        ShadowVpnService.setPrepareResult(null) // the user granted VPN consent
        AuthHelper.subExpired = false // the subscription is paid: set by the tests alone
    }

    @After
    fun tearDown() {
        // The home-Wi-Fi test has already destroyed the service it stopped, so destroy runs only
        // while the tunnel is still up.
        if (AntiblockVpnService.tunnelRunning) controller?.destroy()
        VpnState.reset()
    }

    /**
     * The feature switch that withTheFeatureOffNothingHappens leaves unset.
     */
    private fun enable() = ctx.getSharedPreferences("antiblock", 0).edit().putBoolean("trusted_wifi_auto", true).commit()

    /**
     * Replaces every known network with one validated Wi-Fi network that has internet. The network
     * carries a /64 link address built from the given ULA, DHCP info and the given SSID and BSSID,
     * so each network differs at both the Wi-Fi and the address layer.
     */
    private fun wifi(netId: Int, ssid: String, bssid: String, ula: String) {
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        cm.clearAllNetworks()
        val network = ShadowNetwork.newInstance(netId)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        cm.addNetwork(network, info)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        cm.setNetworkCapabilities(network, caps)
        cm.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("$ula/64")) })
        val wm = shadowOf(ctx.getSystemService(WifiManager::class.java))
        // Gateway and own address get the same value, and that gateway appears in the stored pair
        // asserted below.
        wm.setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007f; ipAddress = 0x0100007f })
        wm.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid); shadowOf(it).setBSSID(bssid) })
    }

    /**
     * Idling the main looper runs the registered receivers before the broadcast helper returns.
     */
    private fun broadcast() {
        ctx.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 20 ms for up to 8 s, idling the main looper each round so work posted back from
     * other threads runs. The final assert fails if the condition is still false at the deadline.
     */
    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000L
        while (!what() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(what())
    }

    private fun arriveHome() {
        wifi(1, "Home", "aa:aa:aa:aa:aa:01", "fd00:1::5")
        broadcast()
        waitFor { WifiL3Fingerprint.saved(ctx).isNotEmpty() }
    }

    /**
     * Does not wait, so each caller waits on the outcome it expects.
     */
    private fun goAway() {
        wifi(2, "Cafe", "bb:bb:bb:bb:bb:02", "fd00:2::5")
        broadcast()
    }

    /**
     * The trusted-Wi-Fi notice is read back by its id, 9911.
     */
    private fun notice(): Notification? = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(9911)

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * The selected app must be installed, or addAllowedApplication fails when the service builds
     * its tunnel. The engine starts first, then the service receives the START action with start
     * id 1.
     */
    private fun startConnected() {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.video" })
        ctx.getSharedPreferences("antiblock_apps", 0).edit().putStringSet("selected", setOf("org.example.video")).commit()
        assertTrue(VpnState.startEngine(ctx, route, false, emptyList()))
        val start = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.START")
        controller = Robolectric.buildService(AntiblockVpnService::class.java, start).create().startCommand(0, 1)
        waitFor { AntiblockVpnService.tunnelRunning }
    }

    @Test
    fun homeWifiIsBoundRememberedAndStopsTheRunningVpn() {
        enable()
        startConnected()
        arriveHome()

        // Arriving home alone stopped the tunnel.
        assertFalse(AntiblockVpnService.tunnelRunning)
        val pairs = ctx.getSharedPreferences("antiblock", 0).getString("trustedWifiPairs", "")
        // One tab-separated record: SSID, BSSID, gateway, then two further fields.
        assertEquals("Home\taa:aa:aa:aa:aa:01\t127.0.0.1\t-1\t1", pairs)
        controller!!.destroy() // the service stopped itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the stop is verified
        assertEquals("Дома — VPN выкл", title(notice()))
        // Without location permission the SSID and BSSID are hidden: the L3 fingerprint still knows home.
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance())
        assertTrue(TrustedWifiAutoVpn.isTrustedNow(ctx))
    }

    @Test
    fun awayTheJobSettlesFindsInternetAndStartsTheVpnFromTrustedWifi() {
        enable()
        arriveHome()
        assertTrue(VpnState.startEngine(ctx, route, false, emptyList())) // the user's last route
        // The engine stops, but the route stays remembered for the restart when leaving home.
        VpnState.stopAll()

        goAway()
        // The notice title changes once the job has settled away from home, and the restart's
        // intent is checked after that.
        waitFor { title(notice()) == "Не дома — VPN вкл" }

        val start = shadowOf(ctx).nextStartedService
        assertEquals("com.zalrotec.freeze.antiblock.START", start.action)
        assertTrue(start.getBooleanExtra("fromTrustedWifi", false))
        assertTrue(VpnState.running)
    }

    @Test
    fun awayWithoutARouteToRestartPostsTapToConnect() {
        enable()
        arriveHome()

        goAway()
        // This test never started an engine, so there is no route to restart. The result is a
        // failure notice whose tap opens WidgetVpnConnectActivity, and no service start.
        waitFor { notice() != null }

        assertEquals("Не удалось авто-старт VPN", title(notice()))
        val tap = shadowOf(notice()!!.contentIntent).savedIntent
        assertEquals(WidgetVpnConnectActivity::class.java.name, tap.component!!.className)
        assertNull(shadowOf(ctx).nextStartedService)
    }

    @Test
    fun unpaidTheAutoStartIsRefused() {
        // Marked unpaid before anything runs, so the away job refuses with a reason starting
        // "canAutoStart=false".
        AuthHelper.subExpired = true
        enable()
        arriveHome()
        assertTrue(VpnState.startEngine(ctx, route, false, emptyList()))
        VpnState.stopAll()

        goAway()
        waitFor { TrustedWifiAutoVpn.lastAutostartCancelWhy.startsWith("canAutoStart=false") }

        assertNull(shadowOf(ctx).nextStartedService)
        assertFalse(VpnState.running)
    }

    @Test
    fun withTheFeatureOffNothingHappens() {
        // An unchanged action generation shows leaving was never acted on. No pair was stored and
        // no notice was posted.
        val gen = TrustedWifiAutoVpn.actionGen.get()
        goAway()
        assertEquals(gen, TrustedWifiAutoVpn.actionGen.get())
        assertEquals("", ctx.getSharedPreferences("antiblock", 0).getString("trustedWifiPairs", ""))
        assertNull(notice())
    }

    @Test
    fun aStartThatLosesToANewerEventIsDropped() {
        enable()
        arriveHome()
        assertTrue(VpnState.startEngine(ctx, route, false, emptyList()))
        VpnState.stopAll()

        goAway() // the job settles for a second
        // Returning home within the away job's settling second supersedes it, so its start is
        // cancelled as "stale-gen".
        wifi(1, "Home", "aa:aa:aa:aa:aa:01", "fd00:1::5")
        broadcast()
        waitFor { TrustedWifiAutoVpn.lastAutostartCancelWhy.contains("stale-gen") }

        assertNull(shadowOf(ctx).nextStartedService)
        assertFalse(VpnState.running)
    }

    @Test
    fun aNetworkKnownByItsGatewayProbeIsKeptAndAnotherProbeIsNotHome() {
        // The fingerprint is stored without a gateway and read back with its probe intact. Adding
        // the gateway still matches it as home, while the same addresses with another probe do
        // not.
        val home = WifiL3Fingerprint.Fp(self = "192.168.1.5", prefix = 24, probe = "a1b2c3")
        WifiL3Fingerprint.store(ctx, WifiL3Fingerprint.upsert(emptyList(), home))
        val saved = WifiL3Fingerprint.saved(ctx)
        assertEquals(listOf("a1b2c3"), saved.map { it.probe })
        val here = home.copy(gw = "192.168.1.1")
        assertTrue(WifiL3Fingerprint.match(saved, here, true).isHome())
        // A foreign router that hands out the same address answers its probe differently.
        assertFalse(WifiL3Fingerprint.match(saved, here.copy(probe = "ffffff"), true).isHome())
    }
}

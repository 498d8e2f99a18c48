/*
 * Runs an HTTPS server on loopback port 443 with LocalWss's certificate; it serves whatever body
 * holds, so each test sets the response before fetching. The first test fetches a valid pack and
 * checks that it is stored, applied to per-service route choices and merged into a media config.
 * The second test serves a pack with another marker, then a truncated one, and checks that nothing
 * of either is kept. The third test starts the tunnel and waits for the background pack sync to
 * apply version 7.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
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
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.HttpsURLConnection

/** The pack host (packs.example, mapped to 127.0.0.1 by the tests' hosts file) is a local HTTPS server. */
@RunWith(RobolectricTestRunner::class)
class NovpsRemotePackTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Volatile because the server's handler thread reads body while test methods write it.
     */
    @Volatile private var body = ""
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        // Makes HTTPS connections in this JVM trust the self-signed certificate; reading tls
        // builds that context on first use.
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalWss.tls.socketFactory)
        httpsConfigurator = HttpsConfigurator(LocalWss.tls)
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The marker is what the client accepts; the second test shows that a pack with another marker
     * is refused.
     */
    private val pack = """{"marker":"20261104-APK-NOVPS-REMOTE-PACK-V11","pack_version":7,
        "youtube":{"doh_url":"https://doh.example/dns-query","doh_ips":["203.0.113.5"],"tls_fragment":{"packets":"1-3"}},
        "discord":{"domains":["discord.com","discord.example"],"allow_quic_udp443":false},
        "service_tiers":{"youtube":"novps_local","whatsapp":"dns_lane"}}"""

    /**
     * MediaDirectPolicy.apply fills this bare config for youtube and discord; the tests then read
     * the DNS servers, hosts, outbounds and rules it adds.
     */
    private fun mediaConfig() = JSONObject("""{"dns":{"servers":["1.1.1.1"]},"outbounds":[],"routing":{"rules":[]},"inbounds":[]}""")
        .also { MediaDirectPolicy.apply(it, setOf("youtube", "discord"), true, ctx) }

    @Test
    fun packIsFetchedAppliedAndItsRulesLandInTheMediaConfig() {
        body = pack
        val result = NovpsRemotePack.fetchAndApplyPack(ctx, true)
        assertTrue(result.ok)
        assertEquals(7, result.packVersion)
        assertTrue(File(ctx.filesDir, "novps_pack_applied.json").readText().contains("doh.example"))
        assertTrue(NovpsRemotePack.usesNovpsRoute(ctx, ChatPlatform.YOUTUBE))
        // The pack's service_tiers put youtube on novps_local and whatsapp on dns_lane, so only
        // YouTube takes the novps route.
        assertFalse(NovpsRemotePack.usesNovpsRoute(ctx, ChatPlatform.WHATSAPP))

        val config = mediaConfig()
        val servers = config.getJSONObject("dns").getJSONArray("servers")
        assertEquals("https://doh.example/dns-query", servers.getJSONObject(2).getString("address"))
        // The pack's doh_ips become a static hosts entry for the DoH host, so the DoH server is
        // reached without a lookup.
        assertEquals("203.0.113.5", config.getJSONObject("dns").getJSONObject("hosts").getJSONArray("doh.example").getString(0))
        assertEquals("1-3", config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONObject("fragment").getString("packets"))
        val rules = config.getJSONObject("routing").getJSONArray("rules").toString()
        assertTrue(rules.contains("domain:discord.example"))
        // Discord's allow_quic_udp443 set to false shows up as a rule that sends port 443 to the
        // blocked outbound.
        assertTrue(rules.contains("\"outboundTag\":\"blocked\",\"port\":\"443\""))
    }

    @Test
    fun foreignOrBrokenPackIsRefusedAndOnlyTheBundledDefaultsApplyOffline() {
        body = """{"marker":"another-pack","pack_version":9,"discord":{"domains":["evil.example"]}}"""
        // A pack with another marker is refused as fetch-failed, and nothing from it is applied.
        assertEquals(ApplyResult(0, "fetch-failed", false), NovpsRemotePack.fetchAndApplyPack(ctx, true))
        body = "{\"marker\": \"20261104-APK-NOVPS-REMOTE-PACK-V11\", \"pack_version\":"
        // The body is now cut off mid-JSON. With false, the call returns cached-offline, and no
        // Discord domains reach the prefs.
        val offline = NovpsRemotePack.fetchAndApplyPack(ctx, false)
        assertEquals(ApplyResult(1, "cached-offline", true), offline)
        assertNull(ctx.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE).getString("discord_domains_v1", null))
        val defaults = mediaConfig().getJSONObject("dns").getJSONArray("servers")
        // With no pack kept, the third DNS server is the bundled default.
        assertEquals("https://dns.comss.one/dns-query", defaults.getJSONObject(2).getString("address"))
    }

    @Test
    fun aRunningTunnelStartsThePackSync() {
        body = pack
        // A null prepare result means the VPN counts as already allowed, so it starts without a
        // consent dialog.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.video" })
        ctx.getSharedPreferences("antiblock_apps", 0).edit().putStringSet("selected", setOf("org.example.video")).commit()
        assertTrue(VpnState.startVless(ctx, "vless://0000@127.0.0.1:443?security=none#test", false, emptyList(), emptyList()).ok)
        val start = Intent(ctx, AntiblockVpnService::class.java).setAction("com.zalrotec.freeze.antiblock.START")
        val service = Robolectric.buildService(AntiblockVpnService::class.java, start).create().startCommand(0, 1)
        val prefs = ctx.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE)
        val deadline = System.currentTimeMillis() + 10_000L
        // The sync finishes off the test thread. Idling the main looper each round runs whatever
        // is queued there, which Robolectric otherwise holds back. The loop ends at version 7 or
        // after ten seconds.
        while (prefs.getInt("applied_pack_version", 0) != 7 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        try {
            assertTrue(AntiblockVpnService.tunnelRunning)
            assertEquals(7, prefs.getInt("applied_pack_version", 0))
        } finally {
            service.destroy()
            VpnState.reset()
        }
    }
}

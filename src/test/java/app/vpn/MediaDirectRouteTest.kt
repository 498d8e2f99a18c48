/*
 * Checks the Xray config built when the engine starts with the YouTube TV and Discord apps
 * selected. It checks the order of the outbounds, the Discord fragment packets taken from the
 * remote-pack prefs, the DNS servers, and the media-direct and Discord routing rules.
 */
package app.vpn

import android.content.Context
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaDirectRouteTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = VpnState.reset()

    @Test
    fun mediaDirectStartGivesTheEngineYoutubeAndDiscordDirectRules() {
        RouteManager.saveSelection(ctx, setOf("com.google.android.youtube.tv", "com.discord"))
        // This pref value must come back as the discord-direct outbound's fragment packets.
        ctx.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE).edit().putString("discord_frag_packets_v1", "1-2").commit()
        assertTrue(VpnState.startEngine(ctx, "localdns://direct", false, emptyList()))
        val config = JSONObject(VpnState.lastConfig)
        val outbounds = (0 until config.getJSONArray("outbounds").length()).map { config.getJSONArray("outbounds").getJSONObject(it) }
        // Order matters here: the fragment check below reads the outbounds by index, and index 7
        // is discord-direct.
        assertEquals(listOf("proxy", "proxy-telegram", "direct", "blocked", "ai-dns-out", "dns-out", "media-direct", "discord-direct"), outbounds.map { it.getString("tag") })
        assertEquals("1-2", outbounds[7].getJSONObject("settings").getJSONObject("fragment").getString("packets"))
        val dns = config.getJSONObject("dns").getJSONArray("servers")
        assertEquals("https+local://8.8.4.4/dns-query", dns.getJSONObject(0).getString("address"))
        assertEquals("https://dns.comss.one/dns-query", dns.getJSONObject(2).getString("address"))
        val rules = config.getJSONObject("routing").getJSONArray("rules").toString()
        assertTrue(rules.contains("\"outboundTag\":\"media-direct\"") && rules.contains("domain:discord.gg"))
        // Connecting throws when nothing listens, so this line fails the test if that port is not
        // open.
        java.net.Socket("127.0.0.1", 10815).close() // the engine stand-in serves the config's DNS lane
    }
}

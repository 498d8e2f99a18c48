/*
 * Checks SmartDns's auto choice of resolver against two LocalDns servers. The smartdns.redirect
 * property maps the two resolver addresses onto these servers. The second test checks when auto
 * health is on: only for the auto provider with an AI app selected.
 */
package app.vpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmartDnsTest {
    private val comss1 = LocalDns("104.18.32.47")
    private val comss2 = LocalDns("104.18.33.45")

    init {
        // Each entry maps a resolver address to a loopback port, so queries meant for that
        // resolver reach a LocalDns.
        System.setProperty("smartdns.redirect", "212.109.195.93=127.0.0.1:${comss1.port},83.220.169.155=127.0.0.1:${comss2.port}")
    }

    @After
    fun close() {
        comss1.close(); comss2.close()
    }

    @Test
    fun autoPicksTheAnsweringResolverAndRepicksWhenItDies() {
        val ctx = RuntimeEnvironment.getApplication()
        // With the second server silent, the refresh must settle on the first; the query count
        // shows the second was still asked.
        comss2.alive = false
        SmartDns.refreshAuto(ctx)
        assertEquals(listOf("https://dns.comss.one/dns-query", "212.109.195.93"), SmartDns.resolversFor("auto"))
        assertTrue(comss2.queries.get() > 0)

        comss1.alive = false
        comss2.alive = true
        // The fake clock moves 1 s, then 21 s more; the test expects the pick to switch to the
        // now-answering second server only after the later refresh.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        SmartDns.refreshAuto(ctx)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        SmartDns.refreshAuto(ctx)
        assertEquals(listOf("https://dns.comss.one/dns-query", "83.220.169.155"), SmartDns.resolversFor("auto"))
    }

    @Test
    fun autoHealthRunsOnlyForAutoWithASelectedAiApp() {
        val ctx = RuntimeEnvironment.getApplication()
        val apps = ctx.getSharedPreferences("antiblock_apps", 0)
        RouteManager.saveSelection(ctx, setOf("com.openai.chatgpt"))
        // Smart DNS saved per service by an earlier version: the lane model's one-time migration
        // (VpnAppRoutePolicy) puts the selected ChatGPT app on the DNS lane.
        apps.edit().putStringSet("smart_dns_services_v1", setOf("openai")).commit()
        // The saved per-service setting puts ChatGPT on the DNS lane, so auto health is on.
        assertFalse(SmartDns.isAutoDisabled(ctx))
        apps.edit().putString("smart_dns_provider_v1", "comss").commit()
        // A fixed provider turns auto health off.
        assertTrue(SmartDns.isAutoDisabled(ctx))
        apps.edit().remove("smart_dns_provider_v1").commit()
        RouteManager.saveSelection(ctx, emptySet())
        // With no app selected, auto health is off too.
        assertTrue(SmartDns.isAutoDisabled(ctx))
    }
}

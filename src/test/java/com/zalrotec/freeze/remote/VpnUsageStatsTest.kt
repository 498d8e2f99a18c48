/*
 * Checks VpnUsageStats under Robolectric, moving the shadow system clock by exact steps so session
 * lengths are known to the millisecond. One test runs two VPN sessions, with a mid-session rebase
 * and a repeated disconnect, and reads the running total back through snapshot and formatCompact.
 * The other test pins the output of formatBytes and formatDuration.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnUsageStatsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sessionsAddUpTheirTimeAcrossCheckpointsAndShowOnceDown() {
        VpnUsageStats.onVpnUp(ctx)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        // The rebase must keep the 30 s already run: the total below still counts 30 s plus the 60
        // s after it.
        VpnUsageStats.rebaseSession(ctx)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        VpnUsageStats.onVpnDown(ctx)
        // A repeated disconnect must not count the time again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        VpnUsageStats.onVpnDown(ctx)
        var snap = VpnUsageStats.snapshot(ctx)
        assertFalse(snap.sessionActive)
        // 30 s + 60 s = 90 000 ms; the 60 s between the two onVpnDown calls adds nothing.
        assertEquals(90_000L, snap.allTimeDurationMs)
        assertEquals("Время: 1м 30с всего", VpnUsageStats.formatCompact(snap).lines()[1])

        VpnUsageStats.onVpnUp(ctx)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        VpnUsageStats.onVpnDown(ctx)
        snap = VpnUsageStats.snapshot(ctx)
        // The second session adds 120 s to the stored 90 s, so the total of 210 s formats as 3м
        // 30с. The total is kept across sessions, not reset by onVpnUp.
        assertEquals("Время: 3м 30с всего", VpnUsageStats.formatCompact(snap).lines()[1])
    }

    @Test
    fun sizesAndDurationsFormatInTheirUnits() {
        // Negative sizes clamp to 0 B. 1536 = 1.5 × 1024, so units step by 1024. A whole value
        // such as 150 MB shows no decimal, while 5 × 512 KB = 2560 KB shows as 2.5 MB.
        assertEquals("0 B", VpnUsageStats.formatBytes(-5))
        assertEquals("1.5 KB", VpnUsageStats.formatBytes(1536))
        assertEquals("150 MB", VpnUsageStats.formatBytes(150L * 1024 * 1024))
        assertEquals("2.5 MB", VpnUsageStats.formatBytes(5L * 512 * 1024))
        // 90 061 000 ms is 86 400 s + 3 600 s + 60 s + 1 s, which is one day, hour, minute and
        // second; the second is dropped once larger units show.
        assertEquals("1д 1ч 1м", VpnUsageStats.formatDuration(90_061_000))
        assertEquals("45с", VpnUsageStats.formatDuration(45_000))
    }
}

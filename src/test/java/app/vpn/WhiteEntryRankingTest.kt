/*
 * Checks how the hunt orders white entries. sortRank goes by security and flow, score combines
 * rank with the recorded probe time, and WhitelistProbe.selectCandidates applies the preferred and
 * excluded key sets and a per-host limit.
 */
package app.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the hunt ranks white entries by. */
class WhiteEntryRankingTest {
    private fun entry(host: String, port: Int, sec: String, flow: String = "") =
        WhitelistManager.parseEntry("vless://id@$host:$port?type=tcp&security=$sec&flow=$flow#$host-$port")!!

    @Test
    fun realityWithVisionRanksFirstThenTcpTimeBreaksTies() {
        val vision = entry("a.example", 1, "reality", "xtls-rprx-vision")
        val reality = entry("b.example", 1, "reality")
        val tls = entry("c.example", 1, "tls")
        val plain = entry("d.example", 1, "none")
        // Ranks run from 0 to 3: reality with vision, reality, tls, then none.
        assertEquals(listOf(0, 1, 2, 3), listOf(vision, reality, tls, plain).map(WhitelistManager::sortRank))
        val slow = entry("e.example", 2, "reality")
        // The two reality entries differ only in the last ProbeRecord field, 40 against 300; the
        // slower one still scores below tls, so rank outweighs time.
        WhitelistManager.records[reality.uri] = ProbeRecord(1L, 0L, 1L, 40L)
        WhitelistManager.records[slow.uri] = ProbeRecord(1L, 0L, 1L, 300L)
        assertTrue(WhitelistManager.score(reality) < WhitelistManager.score(slow))
        assertTrue(WhitelistManager.score(slow) < WhitelistManager.score(tls))
    }

    @Test
    fun selectionTakesPreferredKeysFirstAndAtMostTwoPerHostUntilTheRestAreIn() {
        val same = (1..3).map { entry("10.0.0.1", it, "reality") }
        val other = entry("10.1.0.1", 1, "reality")
        val preferred = entry("10.2.0.1", 1, "tls")
        val picked = WhitelistProbe.selectCandidates(same + other + preferred, 5, emptySet(), setOf(preferred.uri), setOf(other.uri))
        assertEquals(preferred, picked.first())
        assertEquals(same[2], picked.last())
        assertTrue(other !in picked)
    }
}

/*
 * Checks that the WARP account JSON is stored encrypted in the antiblock preferences and that
 * WarpAccount's ready flag and WarpConfigLoader both follow it. A 44-character secret key counts
 * as ready and a short one does not. A probe failure holds the flag down until the fallback is
 * cleared. The last test opens the stored value directly to show it only decrypts under the
 * preference key it was saved with.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import app.vpn.WarpConfigLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WarpAccountTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Only secretKey varies between tests; the address and reserved bytes are fixed, so readiness
     * turns on the key alone.
     */
    private fun account(secret: String) = JSONObject().put("secretKey", secret).put("address", "172.16.0.9/32")
        .put("reserved0", 1).put("reserved1", 2).put("reserved2", 3).toString()

    @Test
    fun storedAccountIsSealedAndMakesTheOutboundReady() {
        val json = account("k".repeat(44))
        SensitivePrefs.setWarpAccountJson(ctx, json)
        val raw = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getString("warp_account_aead_v1", null)!!
        // The stored string carries no field names in plain text, yet reading it back returns the
        // exact JSON.
        assertFalse(raw.contains("secretKey"))
        assertEquals(json, SensitivePrefs.getWarpAccountJson(ctx))
        assertTrue(WarpAccount.hasAccount(ctx))
        WarpAccount.refreshReadyFlag(ctx)
        assertTrue(WarpAccount.lastOutboundReady)
        WarpConfigLoader.loadWarpConfig(ctx)
        assertTrue(WarpConfigLoader.warpReady)
    }

    @Test
    fun shortKeyOrProbeFallbackKeepsWarpNotReady() {
        SensitivePrefs.setWarpAccountJson(ctx, account("short"))
        WarpAccount.refreshReadyFlag(ctx)
        WarpConfigLoader.loadWarpConfig(ctx)
        assertFalse(WarpAccount.lastOutboundReady || WarpConfigLoader.warpReady)
        SensitivePrefs.setWarpAccountJson(ctx, account("k".repeat(44)))
        // A marked probe failure overrides a valid key. refreshReadyFlag must be called again
        // after each change to recompute the flag. The fallback is cleared at the end because this
        // probe state lives in the object and outlasts the test.
        WarpAccount.markProbeFailed()
        WarpAccount.refreshReadyFlag(ctx)
        assertFalse(WarpAccount.lastOutboundReady)
        WarpAccount.clearProbeFallback()
        WarpAccount.refreshReadyFlag(ctx)
        assertTrue(WarpAccount.lastOutboundReady)
    }

    @Test
    fun sealedValueOpensOnlyUnderItsOwnPrefKey() {
        SensitivePrefs.setWarpAccountJson(ctx, account("k".repeat(44)))
        val raw = ctx.getSharedPreferences("antiblock", Context.MODE_PRIVATE).getString("warp_account_aead_v1", null)!!
        assertEquals(null, SensitivePrefs.decrypt(ctx, "antiblock_warp_aes_v1", "other_key", raw))
        assertNotEquals(null, SensitivePrefs.decrypt(ctx, "antiblock_warp_aes_v1", "warp_account_aead_v1", raw))
    }
}

/*
 * Checks MtprotoProfiles.parseResponse on JSON bodies built from one row template. It covers which
 * rows are kept, the order they come back in, and which whole replies yield nothing.
 */
package com.zalrotec.freeze.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MtprotoProfilesTest {
    /**
     * Every row shares this one secret, so rows differ only by id, server and port.
     */
    private val secret = "ee" + "0".repeat(32) + "proxy.local".map { "%02x".format(it.code) }.joinToString("")

    private fun row(id: String, server: String, port: Int, secret: String) =
        """{"id":"$id","server":"$server","port":$port,"secret_hex":"$secret"}"""

    @Test
    fun keepsValidRowsInFixedOrderAndDropsBadOnes() {
        // vps3 comes first, followed by a vps2 with a malformed host, a row with id "other" and a
        // valid vps2 on another server and port. The expected result is vps2 before vps3, carrying
        // relay2.local:8443. So the bad-host row is dropped instead of claiming the id, and
        // "other" is dropped.
        val body = """{"ok":true,"mtproto_profiles":[
            ${row("vps3", "relay.local", 443, secret)},
            ${row("vps2", "bad..host", 443, secret)},
            ${row("other", "relay.local", 443, secret)},
            ${row("vps2", "relay2.local", 8443, secret)}]}"""
        val profiles = MtprotoProfiles.parseResponse(200, body)
        assertEquals(listOf("vps2", "vps3"), profiles.map { it.id })
        assertEquals("relay2.local", profiles[0].server)
        assertEquals(8443, profiles[0].port)
    }

    @Test
    fun rejectsExpiredErrorAndNon200Replies() {
        val rows = """"mtproto_profiles":[${row("vps2", "relay.local", 443, secret)}]"""
        // This baseline keeps one row, so each empty result below comes only from the expired
        // flag, the error field, the status code or unparsable text.
        assertEquals(1, MtprotoProfiles.parseResponse(200, "{$rows}").size)
        assertTrue(MtprotoProfiles.parseResponse(200, """{"expired":true,$rows}""").isEmpty())
        assertTrue(MtprotoProfiles.parseResponse(200, """{"error":"x",$rows}""").isEmpty())
        assertTrue(MtprotoProfiles.parseResponse(500, "{$rows}").isEmpty())
        assertTrue(MtprotoProfiles.parseResponse(200, "not json").isEmpty())
    }
}

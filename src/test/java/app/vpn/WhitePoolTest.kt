package app.vpn

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** White-entry pool against a feed and entries served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WhitePoolTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val live = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
    private val dead = ServerSocket(0).also { it.close() }.localPort
    private var feed = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/whitelist") { ex ->
            val body = feed.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    private fun entry(port: Int, sec: String, name: String) =
        "vless://id@127.0.0.1:$port?type=tcp&security=$sec&flow=xtls-rprx-vision#$name"

    @After
    fun stop() {
        server.stop(0)
        live.close()
    }

    @Test
    fun refreshMergesFeedAndKeepsOnlyEntriesThatAnswer() {
        ctx.getSharedPreferences("antiblock", 0).edit()
            .putString("whitelist_feed_url", "http://127.0.0.1:${server.address.port}/api/whitelist").apply()
        feed = entry(live.localPort, "reality", "a") + "\n" + entry(dead, "reality", "dead") + "\nnot-a-link\n"
        val first = WhitelistManager.refreshPool(ctx, 0, true)
        assertEquals(listOf("a"), WhitelistManager.getWhitelist(ctx).map { it.label })
        assertEquals(2, first.fetched)
        assertTrue(first.contentChanged)

        feed = entry(live.localPort, "tls", "b")
        val second = WhitelistManager.refreshPool(ctx, 0, true)
        assertEquals(listOf("a", "b"), WhitelistManager.getVerifiedWhitelist(ctx).map { it.label })
        assertEquals(1, second.addedCount)
    }
}

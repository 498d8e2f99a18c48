// Stand-in for the app's backend (pairing, sign-in, account API, diagnostics and crash log), which can't be had here: one
// small JDK HTTP server on 127.0.0.1, one route per endpoint the app calls, answering in the
// shapes the app parses. Accounts live in memory. Billing is not rebuilt: every account is created
// with its subscription already over (unpaid). A pairing code is accepted the way a user entering
// it on the account page would: POST /account/pair {"code": ...} (or accept(code)). Payments
// (/api/pay, /api/pay/crypto) are confirmed on a page of its own and never paid. It also serves the
// self-update: the update site's APK (/tv) and the disk mirror's metadata of it.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ApiServer(port: Int = 0) {
    class Account(val login: String, val token: String) {
        var email = ""
        var password = ""
        /** Subscription end, Unix seconds. */
        @Volatile var expiry = System.currentTimeMillis() / 1000 - 86_400
        val expired get() = expiry <= System.currentTimeMillis() / 1000
    }

    class Pairing(val code: String, val token: String, val deviceId: String) {
        @Volatile var account: Account? = null
        @Volatile var expired = false
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val accounts = ConcurrentHashMap<String, Account>()
    val pairings = ConcurrentHashMap<String, Pairing>()
    val crashLogs = ArrayList<String>()
    /** Device events (vpn_connect, ...) and the last TV diagnostics report. */
    val events = ArrayList<String>()
    @Volatile var tvDiagnostics = ""
    /** The APK the update site offers (GET /tv) and its date; none until [publishUpdate]. */
    @Volatile var updateApk: ByteArray? = null
    @Volatile var updateModified = 0L
    /** The white-entry feed: vless links, one a line. */
    @Volatile var whitelist: List<String> = emptyList()
    val port get() = server.address.port
    /** host:port, the value of the app's API host setting. */
    val authority get() = "127.0.0.1:$port"

    init {
        route("/api/pair/new") { pairNew(it) }
        route("/api/pair/poll") { pairPoll(it) }
        route("/api/pair/crashlog") { synchronized(crashLogs) { crashLogs.add(it.optString("log")) }; JSONObject().put("ok", true) }
        route("/account/pair") { JSONObject().put("ok", accept(it.optString("code")) != null) }
        route("/api/auth/device_register") { session(newAccount("tv-" + it.optString("device_id").takeLast(6))) }
        route("/api/auth/login") { body -> accounts.values.firstOrNull { (it.login == body.optString("login") || it.email == body.optString("login")) && it.password.isNotEmpty() && it.password == body.optString("password") }
            ?.let { session(it) } ?: JSONObject().put("ok", false).put("error", "Неверный логин или пароль") }
        route("/api/auth/heartbeat") { body -> withAccount(body) { session(it).put("online_count", 1) } }
        route("/api/data") { body -> withAccount(body) { session(it) } }
        route("/api/auth/logout") { body -> accounts.remove(body.optString("token")); JSONObject().put("ok", true) }
        route("/api/auth/set_credentials") { body -> withAccount(body) { setCredentials(it, body) } }
        route("/api/auth/event") { body -> withAccount(body) { synchronized(events) { events.add(body.optString("event")) }; JSONObject().put("ok", true) } }
        route("/api/pay") { body -> withAccount(body) { payment(body, "card") } }
        route("/api/pay/crypto") { body -> withAccount(body) { payment(body, "crypto") } }
        send("/pay/confirm", "text/html; charset=utf-8") { "<html><body><h1>Оплата</h1><p>Стенд: оплата не проводится, подписка остаётся неоплаченной.</p></body></html>".toByteArray() }
        route("/v1/disk/public/resources") { updateMeta() }
        send("/tv", "application/vnd.android.package-archive") { updateApk }
        send("/api/whitelist", "text/plain; charset=utf-8") { whitelist.joinToString("\n").toByteArray() }
        server.createContext("/api/admin/latest-diag") { ex ->
            val known = accounts.containsKey(ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "))
            val text = ex.requestBody.bufferedReader().readText()
            if (known) tvDiagnostics = text
            ex.sendResponseHeaders(if (known) 200 else 401, -1)
            ex.close()
        }
        send("/latest-android-tv-diag.txt", "text/plain; charset=utf-8") { tvDiagnostics.ifEmpty { null }?.toByteArray() }
        server.createContext("/generate_204") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Offers [apk] as the current release, dated [modifiedMs]: the disk metadata and the site's /tv follow it. */
    fun publishUpdate(apk: ByteArray, modifiedMs: Long) {
        updateModified = modifiedMs
        updateApk = apk
    }

    /** Marks the pairing code accepted: an account is made for it and the TV's next poll gets the session. */
    fun accept(code: String): Account? {
        val p = pairings.values.firstOrNull { it.code == code.filter { c -> !c.isWhitespace() } && !it.expired } ?: return null
        return p.account ?: newAccount("user" + (accounts.size + 1)).also { p.account = it }
    }

    /** Lets a pairing code run out, as it does after a while on the real service. */
    fun expire(code: String) { pairings.values.filter { it.code == code }.forEach { it.expired = true } }

    /** The VLESS link this server hands out; it points at this machine. */
    fun vlessLink(name: String) = "vless://${UUID.nameUUIDFromBytes(name.toByteArray())}@127.0.0.1:$port?encryption=none&type=tcp#$name"

    private fun newAccount(login: String): Account {
        val acc = Account(login, UUID.randomUUID().toString().replace("-", ""))
        accounts[acc.token] = acc
        return acc
    }

    private fun pairNew(body: JSONObject): JSONObject {
        val code = (100000..999999).random().toString()
        val p = Pairing(code, UUID.randomUUID().toString(), body.optString("device_id"))
        pairings[p.token] = p
        return JSONObject().put("ok", true).put("code", code).put("token", p.token)
    }

    private fun pairPoll(body: JSONObject): JSONObject {
        val p = pairings[body.optString("token")] ?: return JSONObject().put("status", "expired")
        val acc = p.account
        return when {
            p.expired -> JSONObject().put("status", "expired")
            acc == null -> JSONObject().put("status", "pending")
            else -> JSONObject().put("status", "ready").put("config", vlessLink("vps2b")).put("auth_token", acc.token)
                .put("login", acc.login).put("sub_until", acc.expiry)
        }
    }

    /** Session and account state in the shape login, device_register, heartbeat and /api/data share. */
    private fun session(acc: Account): JSONObject {
        val servers = JSONArray().put(JSONObject().put("id", "vps2b").put("name", "VPS2").put("default", true)
            .put("vless_links", JSONArray().put(vlessLink("vps2b"))))
        for ((id, name) in listOf("nl1" to "Нидерланды", "fi1" to "Финляндия"))
            servers.put(JSONObject().put("id", id).put("name", name).put("vless_links", JSONArray().put(vlessLink(id))))
        return JSONObject().put("ok", true).put("token", acc.token).put("login", acc.login)
            .put("expired", acc.expired).put("expiry_date", acc.expiry)
            .put("pay_url", "http://$authority/account").put("servers", servers)
    }

    /** A payment for the plan, confirmed on this server's own page; billing is not rebuilt, so nothing is ever paid. */
    private fun payment(body: JSONObject, checkout: String): JSONObject =
        if (body.optString("plan").isBlank()) JSONObject().put("ok", false).put("error", "Не выбран тариф")
        else JSONObject().put("ok", true).put("confirmation_url", "http://$authority/pay/confirm?plan=${body.optString("plan")}&checkout=$checkout")

    /** The public-disk metadata of the offered APK, in the shape of the disk API's resource reply. */
    private fun updateMeta(): JSONObject {
        val apk = updateApk ?: return JSONObject().put("error", "DiskNotFoundError")
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val modified = java.time.Instant.ofEpochMilli(updateModified).toString().replace("Z", "+00:00")
        return JSONObject().put("name", "369SeCuReTV.apk").put("size", apk.size).put("modified", modified).put("sha256", sha)
    }

    private fun setCredentials(acc: Account, body: JSONObject): JSONObject {
        val email = body.optString("email")
        if (!email.contains("@")) return JSONObject().put("ok", false).put("error", "Некорректный email")
        acc.email = email
        acc.password = body.optString("password")
        return JSONObject().put("ok", true).put("login", email)
    }

    private fun withAccount(body: JSONObject, answer: (Account) -> JSONObject): JSONObject =
        accounts[body.optString("token")]?.let(answer) ?: JSONObject().put("ok", false).put("error", "Сессия не найдена")

    /** A GET route that answers [body] as [type] with its date, or 404 when there is none. */
    private fun send(path: String, type: String, body: () -> ByteArray?) {
        server.createContext(path) { ex: HttpExchange ->
            val bytes = body()
            if (bytes == null) ex.sendResponseHeaders(404, -1) else {
                ex.responseHeaders.add("Content-Type", type)
                ex.responseHeaders.add("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(java.time.Instant.ofEpochMilli(updateModified).atZone(java.time.ZoneOffset.UTC)))
                ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
                if (ex.requestMethod != "HEAD") ex.responseBody.use { it.write(bytes) }
            }
            ex.close()
        }
    }

    private fun route(path: String, handler: (JSONObject) -> JSONObject) {
        server.createContext(path) { ex: HttpExchange ->
            val reply = try {
                val text = ex.requestBody.bufferedReader().readText()
                handler(if (text.isBlank()) JSONObject() else JSONObject(text)).toString()
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("error", e.toString()).toString()
            }
            val bytes = reply.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}

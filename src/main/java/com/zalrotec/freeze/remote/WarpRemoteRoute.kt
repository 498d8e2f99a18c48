/*
 * Resolves the remote WARP SOCKS5 endpoint and credentials from the cached server list, falling
 * back to the built-in host and port, and passes them to VlessEngine's direct-proxy start.
 * endpoint and socksAuth each scan AuthHelper.cachedServers for the first entry that isRemoteEntry
 * accepts, so both read the same entry. ensureInList rewrites a server list so that all WARP ids
 * collapse into one remote entry.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import app.vpn.AuthHelper

import org.json.JSONObject

/**
 * Удалённый WARP-сервер [APK-WARP-SERVER-V1].
 *
 * Клиент ходит в SOCKS5-прокси по host:port из кэша списка серверов (id «warp_remote»).
 */
object WarpRemoteRoute {

    const val BUILD = "APK-WARP-SERVER-V1"
    const val ID = "warp_remote"
    const val LABEL = "WARP (сервер)"
    const val HOST = "warp-relay.example"
    const val HTTPS_PORT = 49049
    const val SOCKS_PORT = 49039

    /** Проверяет, обозначает ли id удалённый WARP. */
    fun isId(id: String): Boolean {
        // Trimming and lowercasing makes " Warp_Remote " match ID.
        val n = id.trim().lowercase()
        return n == ID || n == "warp-remote" || n == "warpremote"
    }

    fun isSelected(): Boolean = isId(AuthHelper.selectedServer)

    data class Endpoint(val host: String, val port: Int)

    /** host/port для SOCKS5 из кэша списка серверов, иначе значения по умолчанию. */
    fun endpoint(ctx: Context? = null): Endpoint {
        val arr = AuthHelper.cachedServers
        // Only the first matching entry counts; later matches are ignored.
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                if (!isRemoteEntry(s)) continue
                val host = s.optString("host").ifBlank { HOST }
                val port = when {
                    // socks_port takes precedence over port; for example, socks_port 0 with port
                    // 10991 falls through to SOCKS_PORT.
                    s.optInt("socks_port", 0) in 1..65535 -> s.optInt("socks_port")
                    // Порты 10991 и 10992 не принимаются.
                    s.optInt("port", 0) in 1..65535 && s.optInt("port") !in listOf(10991, 10992) ->
                        s.optInt("port")
                    else -> SOCKS_PORT
                }
                return Endpoint(host, port)
            }
        }
        return Endpoint(HOST, SOCKS_PORT)
    }

    private fun isRemoteEntry(s: JSONObject): Boolean {
        if (isId(s.optString("id"))) return true
        if (s.optString("type").equals("warp_remote", ignoreCase = true)) return true
        return false
    }

    /** id удалённого WARP или «warp». */
    fun isListId(id: String): Boolean = isId(id) || id.equals("warp", ignoreCase = true)

    fun marker(ctx: Context? = null): String {
        val ep = endpoint(ctx)
        return "socks://${ep.host}:${ep.port}"
    }

    /** Логин/пароль SOCKS5 удалённого WARP из кэша списка серверов. */
    fun socksAuth(): Pair<String, String> {
        // With no cached list, both login and password are returned empty.
        val arr = AuthHelper.cachedServers ?: return "" to ""
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            if (!isRemoteEntry(s)) continue
            // The keys are tried in order: user, username, socks_user; pass, password and
            // socks_pass follow the same order.
            val user = s.optString("user").ifBlank { s.optString("username") }
                .ifBlank { s.optString("socks_user") }
            val pass = s.optString("pass").ifBlank { s.optString("password") }
                .ifBlank { s.optString("socks_pass") }
            return user to pass
        }
        return "" to ""
    }

    /** Удалённый WARP поверх общего direct-proxy runtime. */
    fun startOwned(
        ctx: Context,
        bypassRussia: Boolean,
        ruDomains: List<String> = VlessEngine.DEFAULT_RU_DOMAINS,
        expectedBaseEpoch: Int? = null,
    ): VlessEngine.RouteStartOutcome {
        val ep = endpoint(ctx)
        // The credentials come from the same first matching entry that endpoint picked.
        val (user, pass) = socksAuth()
        return VlessEngine.startDirectProxyOwned(
            ctx, ep.host, ep.port, user, pass, bypassRussia, ruDomains, expectedBaseEpoch,
        )
    }

    /**
     * Заменяет записи WARP в списке одной записью удалённого сервера или добавляет её в конец.
     */
    fun ensureInList(
        list: List<Triple<String, String, Boolean>>
    ): List<Triple<String, String, Boolean>> {
        val out = ArrayList<Triple<String, String, Boolean>>(list.size + 1)
        var remotePresent = false
        for (t in list) {
            // Both the remote ids and plain "warp" count here, and the first one is replaced in
            // place: [a, warp, warp_remote] becomes [a, (ID, LABEL, false)].
            if (isListId(t.first)) {
                if (!remotePresent) {
                    out.add(Triple(ID, LABEL, false))
                    remotePresent = true
                }
                continue
            }
            out.add(t)
        }
        // If the list had no WARP entry, the remote entry is appended at the end.
        if (!remotePresent) out.add(Triple(ID, LABEL, false))
        return out
    }
}

/*
 * Turns a server JSON response into at most two MTProto proxy profiles and checks whether a stored
 * session still belongs to the current owner. readBody streams a response body up to a
 * 1048576-character cap. parseResponse applies the same cap again, rejects error or expired
 * responses, and keeps only rows whose host, port and secret pass validHost and validSecret. The
 * returned list is ordered vps2 then vps3, whatever order the rows arrive in.
 */
package com.zalrotec.freeze.remote

import java.io.IOException
import java.io.Reader
import org.json.JSONArray
import org.json.JSONObject

object MtprotoProfiles {
    const val BUILD_MARKER = "APK-MTPROTO-AUTH-PROFILES-V1"

    class Profile(
        val id: String,
        val name: String,
        val server: String,
        val port: Int,
        val secret: String
    ) {
        /**
         * Leaves the secret out, so logging a profile never prints its credential.
         */
        override fun toString(): String =
            "MtprotoProfile($id, credential=redacted)"
    }

    /**
     * Token and login must be non-blank and match exactly, and the session must be logged in and
     * online; dev then skips every expiry check. An expirySeconds of zero or less means no
     * deadline, while expirySeconds 1000 passes at nowSeconds 999 but fails at 1000.
     */
    fun sessionMatches(
        ownerToken: String,
        ownerLogin: String,
        token: String,
        login: String,
        loggedIn: Boolean,
        offline: Boolean,
        dev: Boolean,
        expired: Boolean,
        expirySeconds: Long,
        nowSeconds: Long
    ): Boolean {
        if (ownerToken.isBlank() || ownerLogin.isBlank()) return false
        if (ownerToken != token || ownerLogin != login) return false
        if (!loggedIn || offline) return false
        if (dev) return true
        return !expired &&
            (expirySeconds <= 0L || nowSeconds < expirySeconds)
    }

    private fun validHost(host: String): Boolean {
        if (host.length !in 1..253) return false
        // An empty label from a leading, trailing or doubled dot fails here, and so do underscores
        // and non-ASCII letters, since the all-check admits only ASCII letters, digits and
        // hyphens.
        return host.split('.').all { label ->
            label.length in 1..63 &&
                label.first().isLetterOrDigit() &&
                label.last().isLetterOrDigit() &&
                label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }
        }
    }

    private fun validSecret(secret: String): Boolean {
        // Even length keeps the hex in whole byte pairs; 36 is the shortest length that leaves at
        // least one byte after the 34-character prefix.
        if (secret.length !in 36..540 || secret.length % 2 != 0) return false
        if (!secret.startsWith("ee", ignoreCase = true)) return false
        if (!secret.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return false
        // The hex after the 34-character prefix encodes a host name.
        val domain = secret.substring(34)
            .chunked(2)
            .map { it.toInt(16).toChar() }
            .joinToString("")
        return validHost(domain)
    }

    @Throws(IOException::class)
    fun readBody(reader: Reader): String? {
        val output = StringBuilder()
        val buffer = CharArray(4096)
        while (true) {
            val read = reader.read(buffer)
            if (read < 0) return output.toString()
            // The check runs before appending, so the result never exceeds the cap; an oversized
            // body yields null rather than a truncated string.
            if (output.length + read > 1048576) return null
            output.append(buffer, 0, read)
        }
    }

    fun parseResponse(status: Int, body: String): List<Profile> {
        // A bad status, an oversized body and any exception below all give an empty list, so
        // callers cannot tell a failure from having no profiles.
        if (status != 200 || body.length > 1048576) return emptyList()
        return try {
            val json = JSONObject(body)
            // A missing ok counts as success; only an explicit false rejects the response.
            if ((json.has("ok") && !json.optBoolean("ok")) || json.optBoolean("expired") ||
                json.optString("error").isNotBlank()
            ) {
                return emptyList()
            }
            val rows: JSONArray = json.optJSONArray("mtproto_profiles") ?: return emptyList()
            val found = linkedMapOf<String, Profile>()
            // Rows past the first 16 are ignored.
            val length = minOf(rows.length(), 16)
            for (index in 0 until length) {
                val row = rows.optJSONObject(index) ?: continue
                val id = row.optString("id")
                // Only the first row for each id that passes validation is kept; an invalid vps2
                // row does not stop a later valid vps2 row from being used.
                if (id !in setOf("vps2", "vps3") || found.containsKey(id)) continue
                val server = row.optString("server").trim()
                val port = row.optInt("port")
                val secret = row.optString("secret_hex").trim()
                if (!validHost(server) || port !in 1..65535 || !validSecret(secret)) continue
                found[id] = Profile(
                    id = id,
                    name = if (id == "vps2") "VPS2" else "VPS3",
                    server = server,
                    port = port,
                    secret = secret
                )
            }
            listOfNotNull(found["vps2"], found["vps3"])
        } catch (_: Exception) {
            emptyList()
        }
    }
}

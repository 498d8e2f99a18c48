/*
 * Keeps the user's domain list in shared preferences as one newline-separated string and falls
 * back to VlessEngine.DEFAULT_RU_DOMAINS when nothing is stored.
 */
package com.zalrotec.freeze.remote

import android.content.Context

object RuDirectDomains {
    const val BUILD_MARKER = "NET-RU-DIRECT-INLINE-V1"

    const val PREFS = "antiblock"
    const val KEY = "ru_domains"

    fun load(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, 0).getString(KEY, "").orEmpty()
        // Saving an empty list stores an empty string, which loads as the defaults, so an empty
        // custom list cannot be kept.
        return if (raw.isNotEmpty()) {
            raw.lines().map { it.trim() }.filter { it.isNotBlank() }
        } else {
            VlessEngine.DEFAULT_RU_DOMAINS
        }
    }

    fun save(ctx: Context, domains: List<String>) {
        val clean = domains
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
        ctx.getSharedPreferences(PREFS, 0)
            .edit()
            .putString(KEY, clean.joinToString("\n"))
            .apply()
    }

    fun normalize(raw: String): String =
        raw.trim().lowercase()
            .removePrefix("http://")
            .removePrefix("https://")
            .substringBefore('/')
            .trim()
}

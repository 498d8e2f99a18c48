package com.zalrotec.freeze.remote

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Anti-block dial toggles: TLS ClientHello fragmentation, the spoofed uTLS
 * fingerprint (chrome / qq / randomized), DoH3 and ECH. The setters persist
 * them under the {@code "antiblock"} shared preferences.
 */
object VpnDialFlags {

    /**
     * Name of the SharedPreferences file that every setter writes to through prefs().
     */
    const val PREFS = "antiblock"
    const val KEY_FRAGMENT = "fragmentEnabled"
    const val KEY_UTLS = "utlsFingerprint"
    const val KEY_DOH3 = "doh3Enabled"
    const val KEY_ECH = "echEnabled"

    const val UTLS_BUILD = "APK-UTLS-V1"
    const val FRAGMENT_BUILD = "APK-FRAGMENT-V1"
    const val ECH_DOH3_BUILD = "APK-ECH-DOH3-V1"
    const val REALITY_FP_COMPAT_MARKER = "APK-REALITY-FP-COMPAT-V2"

    const val FP_CHROME = "chrome"
    const val FP_RANDOMIZED = "randomized"
    const val FP_QQ = "qq"

    /**
     * The canonical fingerprint values; normalizeFingerprint only ever returns one of these three.
     */
    val FINGERPRINTS: List<String> = listOf(FP_CHROME, FP_RANDOMIZED, FP_QQ)

    data class Snapshot(
        val fragmentEnabled: Boolean = false,
        val utlsFingerprint: String = FP_CHROME,
        val doh3Enabled: Boolean = false,
        val echEnabled: Boolean = false,
    )

    /** Returns the default flags; stored preferences are not consulted. */
    fun snapshot(ctx: Context): Snapshot {
        return Snapshot()
    }

    fun fragmentEnabled(ctx: Context): Boolean =
        snapshot(ctx).fragmentEnabled

    fun utlsFingerprint(ctx: Context): String =
        snapshot(ctx).utlsFingerprint

    fun doh3Enabled(ctx: Context): Boolean =
        snapshot(ctx).doh3Enabled

    fun echEnabled(ctx: Context): Boolean =
        snapshot(ctx).echEnabled

    fun setFragmentEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_FRAGMENT, enabled).apply()
    }

    /**
     * Stores the normalized value rather than the raw input and returns it, so callers see what
     * was saved; e.g. " Random " is stored as "randomized".
     */
    fun setUtlsFingerprint(ctx: Context, fingerprint: String): String {
        val normalized = normalizeFingerprint(fingerprint)
        prefs(ctx).edit().putString(KEY_UTLS, normalized).apply()
        return normalized
    }

    fun setDoh3Enabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_DOH3, enabled).apply()
    }

    fun setEchEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ECH, enabled).apply()
    }

    /**
     * Trims and lowercases with Locale.US so locale-specific case rules can't change the match;
     * "random" is an alias for "randomized", and null, blank or any unknown name such as "firefox"
     * falls back to "chrome".
     */
    fun normalizeFingerprint(raw: String?): String {
        val norm = raw?.trim()?.lowercase(Locale.US).orEmpty()
        return when (norm) {
            FP_RANDOMIZED, "random" -> FP_RANDOMIZED
            FP_QQ -> FP_QQ
            else -> FP_CHROME
        }
    }

    /** True for fingerprints that cannot complete a TLS 1.3 REALITY handshake. */
    fun isRealityTls13Incompatible(fp: String?): Boolean {
        val norm = fp?.trim()?.lowercase(Locale.US).orEmpty()
        // Null or blank input counts as compatible.
        if (norm.isEmpty()) return false
        // Matches exact names and prefix families; e.g. "hello360_auto" and "helloios_12_1" both
        // return true, while plain "ios" does not.
        return norm == "android" || norm == "android11" || norm == "android_11" ||
            norm.startsWith("helloandroid") ||
            norm == "360" || norm.startsWith("360_") || norm.startsWith("hello360") ||
            norm == "ios_12" || norm == "ios12" || norm.startsWith("helloios_12")
    }

    fun realitySafeFingerprint(uriFp: String?): String {
        // Null or blank becomes "chrome"; the result keeps its original case, since only the
        // compatibility check lowercases.
        val uri = uriFp?.trim()?.ifBlank { FP_CHROME } ?: FP_CHROME
        return if (!isRealityTls13Incompatible(uri)) uri else FP_CHROME
    }

    /**
     * With REALITY security the override is ignored and the URI fingerprint is kept unless
     * incompatible; otherwise a non-chrome override wins. Example: uriFp "firefox", override "qq",
     * security "" gives "qq"; with "reality" it gives "firefox"; uriFp "android" with "reality"
     * gives "chrome".
     */
    fun effectiveFingerprint(uriFp: String, override: String, security: String = ""): String {
        val o = normalizeFingerprint(override)
        val uri = uriFp.trim().ifBlank { FP_CHROME }
        if (security.trim().equals("reality", ignoreCase = true)) {
            return realitySafeFingerprint(uri)
        }
        // Because unknown overrides normalize to chrome, such an override leaves the URI
        // fingerprint in place.
        return if (o == FP_CHROME) uri else o
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

package app.vpn

import org.json.JSONObject

/** A release's identity from its metadata: the APK's SHA-256 and, when given, its versionCode. */
data class ApkIdentity(val sha256: String, val versionCode: Long?)

/**
 * The identity in update metadata ({"sha256", "versionCode"?, "package"?}), or null when it has no
 * well-formed SHA-256 or names another package.
 */
fun AntiblockUtils.parseApkInfo(json: JSONObject, packageName: String): ApkIdentity? {
    val sha = json.optString("sha256").trim().lowercase()
    if (!sha.matches(Regex("[0-9a-f]{64}"))) return null
    if (json.optString("package", packageName) != packageName) return null
    return ApkIdentity(sha, if (json.has("versionCode")) json.optLong("versionCode") else null)
}

/** The identity in a site manifest, kept only when it speaks of the file the site serves: same size and date. */
fun AntiblockUtils.parseApkInfoChecked(json: JSONObject, packageName: String, size: Long, modifiedMs: Long): ApkIdentity? =
    parseApkInfo(json, packageName)?.takeIf { json.optLong("size", size) == size && json.optLong("modified", modifiedMs) == modifiedMs }

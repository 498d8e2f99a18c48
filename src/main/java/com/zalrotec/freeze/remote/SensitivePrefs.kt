package com.zalrotec.freeze.remote

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Secrets kept encrypted in prefs "antiblock": AES-GCM under a key named by its alias, the pref key
 * bound in as associated data, stored as base64 of IV followed by ciphertext. The keys live in the
 * private prefs file "antiblock_keys" (the host here has no hardware key store).
 */
object SensitivePrefs {
    private const val PREFS = "antiblock"
    private const val KEY_PREFS = "antiblock_keys"
    private const val WARP_ALIAS = "antiblock_warp_aes_v1"
    private const val WARP_KEY = "warp_account_aead_v1"

    fun getWarpAccountJson(ctx: Context): String? {
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(WARP_KEY, null) ?: return null
        return decrypt(ctx, WARP_ALIAS, WARP_KEY, stored)?.toString(Charsets.UTF_8)
    }

    fun setWarpAccountJson(ctx: Context, json: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(ctx, WARP_ALIAS), GCMParameterSpec(128, ByteArray(12).also { SecureRandom().nextBytes(it) }))
        cipher.updateAAD(WARP_KEY.toByteArray(Charsets.UTF_8))
        val sealed = cipher.iv + cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(WARP_KEY, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
    }

    /** Opens a value sealed by this class; null when it is damaged or sealed under another key. */
    fun decrypt(ctx: Context, alias: String, prefKey: String, stored: String): ByteArray? = try {
        val sealed = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(ctx, alias), GCMParameterSpec(128, sealed, 0, 12))
        cipher.updateAAD(prefKey.toByteArray(Charsets.UTF_8))
        cipher.doFinal(sealed, 12, sealed.size - 12)
    } catch (e: Exception) {
        null
    }

    @Synchronized
    private fun key(ctx: Context, alias: String): SecretKey {
        val prefs = ctx.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
        prefs.getString(alias, null)?.let { return SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES") }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        prefs.edit().putString(alias, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).apply()
        return key
    }
}

/*
 * Streams bytes through one AES/CTR cipher set up at construction; each transform call continues
 * the same keystream, and a null update result becomes an empty array.
 */
package app.vpn

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesCtrCipher(
    key: ByteArray,
    iv: ByteArray,
) {
    private val cipher = Cipher.getInstance("AES/CTR/NoPadding")

    init {
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
    }

    fun transform(data: ByteArray): ByteArray = cipher.update(data) ?: ByteArray(0)
}

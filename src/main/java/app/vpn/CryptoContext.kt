/*
 * Holds two client ciphers and two nullable tg ciphers, with a toString that shows all four.
 */
package app.vpn

internal data class CryptoContext(
    val cltDec: AesCtrCipher,
    val cltEnc: AesCtrCipher,
    val tgEnc: AesCtrCipher?,
    val tgDec: AesCtrCipher?
) {
    override fun toString(): String =
        "CryptoCtx(cltDec=$cltDec, cltEnc=$cltEnc, " +
            "tgEnc=$tgEnc, tgDec=$tgDec)"
}

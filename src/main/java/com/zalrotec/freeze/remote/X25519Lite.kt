package com.zalrotec.freeze.remote

import java.math.BigInteger
import java.security.SecureRandom

/**
 * Pure-Kotlin X25519 (RFC 7748) — Curve25519 Montgomery ladder via BigInteger mod 2^255-19.
 */
object X25519Lite {

    /**
     * 2^255 - 19, the field prime.
     */
    private val P = BigInteger("7fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffed", 16)
    /**
     * The a24 constant from RFC 7748, used in the doubling step.
     */
    private val A24 = BigInteger.valueOf(121665)
    /**
     * Base point u = 9, little-endian.
     */
    private val NINE = ByteArray(32).also { it[0] = 9 }

    /** Generates a fresh (private, public) keypair. Both are 32 raw bytes. */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        val priv = ByteArray(32)
        SecureRandom().nextBytes(priv)
        // The returned private key is already clamped; clamping it again in scalarmult leaves it
        // unchanged.
        clamp(priv)
        val pub = scalarmult(priv, NINE)
        return priv to pub
    }

    /** Public key derived from a known raw private key. Mirrors generateKeyPair's pub. */
    fun publicFromPrivate(privateKey: ByteArray): ByteArray {
        require(privateKey.size == 32)
        // Clamps a copy so the caller's array is not modified.
        val c = privateKey.copyOf()
        clamp(c)
        return scalarmult(c, NINE)
    }

    /** Clamps a scalar in place per RFC 7748. */
    internal fun clamp(k: ByteArray) {
        // Clears the low three bits so the scalar is a multiple of the cofactor 8.
        k[0] = (k[0].toInt() and 248).toByte()
        k[31] = (k[31].toInt() and 127).toByte()
        // Clears bit 255 and sets bit 254.
        k[31] = (k[31].toInt() or 64).toByte()
    }

    /**
     * Montgomery ladder. `scalar` is the (raw 32-byte) private scalar — clamped inside.
     * `u` is the input u-coordinate (32 raw bytes, little-endian).
     * Returns the resulting u-coordinate (32 raw bytes, little-endian).
     */
    internal fun scalarmult(scalar: ByteArray, u: ByteArray): ByteArray {
        val x1 = decodeU(u)
        var x2 = BigInteger.ONE
        var z2 = BigInteger.ZERO
        var x3 = x1
        var z3 = BigInteger.ONE
        var swap = 0

        val k = scalar.copyOf()
        clamp(k)

        // Starts at bit 254 because clamping always clears bit 255.
        for (t in 254 downTo 0) {
            // Bit t of a little-endian scalar: byte t/8, bit t%8; t=254 reads bit 6 of byte 31,
            // which clamping sets.
            val kt = (k[t / 8].toInt() shr (t % 8)) and 1
            // Swaps are deferred: an exchange happens only when this bit differs from the previous
            // one.
            swap = swap xor kt
            // cswap
            val (nx2, nz2, nx3, nz3) =
                cswap(swap, x2, z2, x3, z3)
            x2 = nx2; z2 = nz2; x3 = nx3; z3 = nz3
            swap = kt

            val a = add(x2, z2)
            val aa = sq(a)
            val b = sub(x2, z2)
            val bb = sq(b)
            val e = sub(aa, bb)
            val c = add(x3, z3)
            val d = sub(x3, z3)
            val da = mul(d, a)
            val cb = mul(c, b)
            val sumDaCb = add(da, cb)
            x3 = sq(sumDaCb)
            val diffDaCb = sub(da, cb)
            val diffSq = sq(diffDaCb)
            z3 = mul(x1, diffSq)
            x2 = mul(aa, bb)
            // z2 = E * (AA + a24 * E)
            val a24e = mul(A24, e)
            val aaPlusA24E = add(aa, a24e)
            z2 = mul(e, aaPlusA24E)
        }
        // final cswap
        val (nx2, nz2) = cswap(swap, x2, z2, x3, z3)
        x2 = nx2; z2 = nz2
        // Inverse by Fermat, z^(p-2) mod p; a zero z2 yields 0 here, so the output encodes 0.
        val inv = z2.modPow(P.subtract(BigInteger.valueOf(2)), P)
        val result = mul(x2, inv)
        return encodeU(result)
    }

    private fun decodeU(u: ByteArray): BigInteger {
        // Shorter input is zero-padded and longer input truncated to 32 bytes.
        val buf = u.copyOf(32)
        // Mask top bit (RFC 7748 §5).
        buf[31] = (buf[31].toInt() and 0x7F).toByte()
        // BigInteger reads big-endian, hence the reversal.
        return BigInteger(1, buf.reversedArray())
    }

    private fun encodeU(u: BigInteger): ByteArray {
        val mod = u.mod(P)
        // toByteArray may add a leading zero sign byte, giving 33 bytes, which is dropped; shorter
        // arrays are left-padded. Example: 9 becomes [09], is copied to out[31], then reversal
        // puts it at index 0.
        val raw = mod.toByteArray()
        val out = ByteArray(32)
        val src = if (raw.size > 32) raw.copyOfRange(raw.size - 32, raw.size) else raw
        System.arraycopy(src, 0, out, 32 - src.size, src.size)
        return out.reversedArray()
    }

    private fun add(a: BigInteger, b: BigInteger) = a.add(b).mod(P)
    private fun sub(a: BigInteger, b: BigInteger) = a.subtract(b).mod(P)
    private fun mul(a: BigInteger, b: BigInteger) = a.multiply(b).mod(P)
    private fun sq(a: BigInteger) = a.multiply(a).mod(P)

    private fun cswap(
        swap: Int,
        x2: BigInteger, z2: BigInteger, x3: BigInteger, z3: BigInteger
    ): Array<BigInteger> {
        if (swap == 0) return arrayOf(x2, z2, x3, z3)
        return arrayOf(x3, z3, x2, z2)
    }
}

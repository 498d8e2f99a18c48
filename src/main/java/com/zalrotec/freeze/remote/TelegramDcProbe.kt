/*
 * Checks whether a SOCKS5 proxy can reach a fixed Telegram data-centre address and get a genuine
 * MTProto answer, all within one time budget. probe validates a dotted IPv4 endpoint, opens a
 * non-blocking channel and walks the stages TCP, SOCKS greeting, SOCKS connect and MTPROTO,
 * updating stage so a failure reports where it stopped. DeadlineIo wraps the channel so every
 * read, write and connect wait checks the shared deadline. request builds an unencrypted
 * req_pq_multi packet in abridged framing, and verifyResponse checks the reply's layout and nonce.
 * Exceptions are turned into a Result carrying a detail code instead of propagating.
 */
package com.zalrotec.freeze.remote

import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.util.Random
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.LockSupport

/**
 * MTProto DC reachability probe through a SOCKS5 endpoint, using java.nio directly.
 *
 * It verifies the bounded SOCKS TCP connect plus a real Telegram DC response to a
 * req_pq request. It does not create an authorization key or expose any account identity.
 */
object TelegramDcProbe {
    const val BUILD_MARKER = "APK-TG-DC-PROBE-V1"
    /**
     * Must stay a dotted IPv4 literal, because the CONNECT request splits it into four octet
     * bytes.
     */
    const val DC_HOST = "149.154.167.50"
    const val DC_PORT = 443
    /**
     * Upper bound that probe clamps any requested timeout to.
     */
    const val MAX_ENDPOINT_MS = 4_000
    private const val REQ_PQ_MULTI = -1099002127
    private const val RES_PQ = 85337187
    private const val VECTOR = 481674261
    private const val MAX_PACKET_BYTES = 4096
    /**
     * Mixed into the Random seed so probes started at the same instant are less likely to share a
     * seed.
     */
    private val nonceSequence = AtomicLong()

    data class Endpoint(val host: String, val port: Int)
    data class Result(
        val tcp: Boolean,
        val socks: Boolean,
        val mtproto: Boolean,
        val stage: String,
        val detail: String,
        val elapsedMs: Long,
    ) {
        // The SOCKS state reads SKIP when TCP never succeeded, and the MTProto state reads SKIP
        // when SOCKS did not; for example, tcp=true with socks=false gives SOCKS_CONNECT=FAIL and
        // MTProto=SKIP.
        fun summary(): String {
            val tcpState = if (tcp) "OK" else "FAIL"
            val socksState = if (socks) "OK" else if (tcp) "FAIL" else "SKIP"
            val mtprotoState = if (mtproto) "resPQ nonce-match" else if (!socks) "SKIP" else "FAIL"
            return "TCP=$tcpState SOCKS_CONNECT=$socksState MTProto=$mtprotoState " +
                "stage=$stage detail=$detail ${elapsedMs}ms"
        }
    }

    /**
     * The code becomes Result.detail, so it doubles as the reported reason.
     */
    private class ProbeFailure(val code: String) : Exception()

    /**
     * The channel is non-blocking, so each operation loops until done and checks the absolute
     * deadline before every attempt.
     */
    private class DeadlineIo(
        private val channel: SocketChannel,
        private val deadlineNs: Long,
    ) {
        /**
         * Checks interruption before the deadline, so a stalled peer ends as "interrupted" or
         * "deadline" rather than hanging.
         */
        private fun remainingNanos(): Long {
            if (Thread.currentThread().isInterrupted) throw ProbeFailure("interrupted")
            val remaining = deadlineNs - System.nanoTime()
            if (remaining <= 0L) throw ProbeFailure("deadline")
            return remaining
        }

        fun await() {
            // Sleeps for at most 5 ms, or less if the deadline is closer; parkNanos may return
            // early, which is harmless because callers loop and re-check.
            LockSupport.parkNanos(minOf(remainingNanos(), 5_000_000L))
        }

        fun write(bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            while (buffer.hasRemaining()) {
                remainingNanos()
                // Zero bytes written means the send buffer is full, so it waits instead of
                // spinning.
                if (channel.write(buffer) == 0) {
                    await()
                }
            }
        }

        /**
         * Returns exactly length bytes; end of stream before that throws EOFException even after a
         * partial read.
         */
        fun read(length: Int): ByteArray {
            val buffer = ByteBuffer.allocate(length)
            while (buffer.hasRemaining()) {
                remainingNanos()
                val read = channel.read(buffer)
                when {
                    read < 0 -> throw EOFException()
                    read == 0 -> await()
                }
            }
            return buffer.array()
        }
    }

    fun probe(
        endpoint: Endpoint,
        timeoutMs: Int = MAX_ENDPOINT_MS,
    ): Result {
        val started = System.nanoTime()
        // The timeout is clamped to 1..4000 ms, so 10_000 becomes a 4 s budget and 0 becomes 1 ms.
        val deadlineNs = started + timeoutMs.coerceIn(1, MAX_ENDPOINT_MS) * 1_000_000L
        var tcp = false
        var socks = false
        var stage = "TCP"
        try {
            // Only literal IPv4 addresses pass and no DNS lookup happens: "1.2.3" fails the count
            // and "256" fails the range.
            val octets = endpoint.host.split('.')
            if (octets.size != 4 || octets.any { part ->
                    !part.matches(Regex("[0-9]{1,3}")) ||
                        (part.toIntOrNull() ?: -1) !in 0..255
                } || endpoint.port !in 1..65535
            ) {
                throw ProbeFailure("invalid-endpoint")
            }
            val address = InetAddress.getByAddress(
                ByteArray(4) { octets[it].toInt().toByte() }
            )
            SocketChannel.open().use { channel ->
                channel.configureBlocking(false)
                channel.socket().tcpNoDelay = true
                val io = DeadlineIo(channel, deadlineNs)
                if (!channel.connect(InetSocketAddress(address, endpoint.port))) {
                    // finishConnect is polled through await, so a slow connect is bounded by the
                    // same deadline.
                    while (!channel.finishConnect()) io.await()
                }
                tcp = true

                stage = "SOCKS_GREETING"
                // Version 5 offering one method, "no authentication"; the proxy must answer 5 then
                // 0.
                io.write(byteArrayOf(5, 1, 0))
                val greeting = io.read(2)
                if (greeting[0].toInt() != 5 || greeting[1].toInt() != 0) {
                    throw ProbeFailure("no-auth-not-accepted")
                }

                stage = "SOCKS_CONNECT"
                val target = DC_HOST.split('.').map { value -> value.toInt().toByte() }
                // Version 5, command 1 (connect), a reserved zero and address type 1 (IPv4), then
                // the four target bytes and the port as 1, 0xBB, which is 443 in network order.
                io.write(
                    byteArrayOf(5, 1, 0, 1) +
                        target.toByteArray() +
                        byteArrayOf(1, 0xBB.toByte())
                )
                val reply = io.read(4)
                // Byte 2 is reserved and must be zero; a nonzero byte 1 is the proxy's own error,
                // reported like "socks-reply-5".
                if (reply[0].toInt() != 5 || reply[2].toInt() != 0) {
                    throw ProbeFailure("invalid-socks-reply")
                }
                if (reply[1].toInt() != 0) {
                    throw ProbeFailure("socks-reply-${reply[1].toInt() and 0xff}")
                }
                // Address type 1 is IPv4 (4 bytes), 3 is a length-prefixed domain and 4 is IPv6
                // (16 bytes); the address and its 2 port bytes are read and discarded so the
                // stream is aligned for MTProto.
                val boundLength = when (reply[3].toInt() and 0xff) {
                    1 -> 4
                    3 -> (io.read(1)[0].toInt() and 0xff).also { length ->
                        if (length == 0) throw ProbeFailure("invalid-socks-address")
                    }
                    4 -> 16
                    else -> throw ProbeFailure("invalid-socks-address")
                }
                io.read(boundLength + 2)
                socks = true

                stage = "MTPROTO"
                val nonce = ByteArray(16)
                val random = Random(
                    System.nanoTime() xor
                        System.currentTimeMillis() xor
                        nonceSequence.incrementAndGet()
                )
                random.nextBytes(nonce)
                try {
                    io.write(request(nonce, System.currentTimeMillis()))
                    // In abridged framing, a first byte of 1..0x7e is the length in 4-byte words,
                    // and 0x7f is followed by a 3-byte little-endian length; for example, 0x7f
                    // 0x20 0x01 0x00 means 288 words, or 1152 bytes.
                    val first = io.read(1)[0].toInt() and 0xff
                    val words = when {
                        first in 1..0x7e -> first
                        first == 0x7f -> {
                            val length = io.read(3)
                            (length[0].toInt() and 0xff) or
                                ((length[1].toInt() and 0xff) shl 8) or
                                ((length[2].toInt() and 0xff) shl 16)
                        }
                        else -> throw ProbeFailure("invalid-abridged-header")
                    }
                    // Capping at 1024 words limits the read to 4096 bytes.
                    if (words !in 1..1024) throw ProbeFailure("packet-length-out-of-range")
                    verifyResponse(io.read(words * 4), nonce)
                } finally {
                    // Clears the nonce whether verification passed or threw.
                    nonce.fill(0)
                }
                // Returning inside use closes the channel before the result leaves.
                return Result(
                    tcp = true,
                    socks = true,
                    mtproto = true,
                    stage = stage,
                    detail = "response-only-no-login",
                    elapsedMs = (System.nanoTime() - started) / 1_000_000L,
                )
            }
        } catch (failure: ProbeFailure) {
            // tcp and socks keep whatever progress was made before the failure.
            return Result(
                tcp = tcp,
                socks = socks,
                mtproto = false,
                stage = stage,
                detail = failure.code,
                elapsedMs = (System.nanoTime() - started) / 1_000_000L,
            )
        } catch (failure: EOFException) {
            return result(tcp, socks, false, stage, "eof", started)
        } catch (failure: BufferUnderflowException) {
            return result(tcp, socks, false, stage, "truncated-packet", started)
        } catch (failure: ConnectException) {
            return result(tcp, socks, false, stage, "connect-failed", started)
        } catch (failure: IOException) {
            // This must stay after the EOFException and ConnectException handlers, since both are
            // IOException subclasses and would otherwise never get their own codes.
            return result(
                tcp,
                socks,
                false,
                stage,
                "transport-${failure.javaClass.simpleName}",
                started,
            )
        } catch (failure: Exception) {
            return result(
                tcp,
                socks,
                false,
                stage,
                "probe-${failure.javaClass.simpleName}",
                started,
            )
        }
    }

    private fun result(
        tcp: Boolean,
        socks: Boolean,
        mtproto: Boolean,
        stage: String,
        detail: String,
        started: Long,
    ) = Result(
        tcp = tcp,
        socks = socks,
        mtproto = mtproto,
        stage = stage,
        detail = detail,
        elapsedMs = (System.nanoTime() - started) / 1_000_000L,
    )

    private fun request(nonce: ByteArray, nowMs: Long): ByteArray {
        // Whole seconds go in the high 32 bits and the fraction of a second, scaled to 2^32, in
        // the low bits with the two lowest bits cleared; nowMs=1500 gives high 1 and low
        // 0x80000000.
        val messageId = ((nowMs / 1_000L) shl 32) or ((((nowMs % 1_000L) shl 32) / 1_000L) and 3L.inv())
        // Forty-two bytes: the 0xEF abridged marker, a length of 10 words, then 40 bytes made of a
        // zero auth key id, the message id, a body length of 20, the constructor and the 16-byte
        // nonce.
        return ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN)
            .put(0xEF.toByte())
            .put(10)
            .putLong(0)
            .putLong(messageId)
            .putInt(20)
            .putInt(REQ_PQ_MULTI)
            .put(nonce)
            .array()
    }

    private fun verifyResponse(packet: ByteArray, expectedNonce: ByteArray) {
        val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        // A 4-byte packet carries only a signed little-endian transport error code.
        if (packet.size == 4) {
            throw ProbeFailure("mtproto-transport-error-${buffer.int}")
        }
        // 76 is the smallest valid reply: a 20-byte header, a 4-byte constructor, two 16-byte
        // nonces, a 4-byte minimal pq, an 8-byte vector header and one 8-byte fingerprint.
        if (packet.size < 76) throw ProbeFailure("short-respq")
        if (buffer.long != 0L) throw ProbeFailure("unexpected-auth-key")
        // A server message id must have its low two bits equal to 1.
        if (buffer.long and 3L != 1L) throw ProbeFailure("invalid-response-message-id")
        // The body length excludes the 20 bytes of auth key id, message id and length field.
        if (buffer.int != packet.size - 20) throw ProbeFailure("invalid-body-length")
        if (buffer.int != RES_PQ) throw ProbeFailure("unexpected-constructor")
        val responseNonce = ByteArray(16)
        buffer.get(responseNonce)
        if (!responseNonce.contentEquals(expectedNonce)) {
            throw ProbeFailure("nonce-mismatch")
        }
        // Skips the 16-byte server nonce.
        buffer.position(buffer.position() + 16)
        val firstLength = buffer.get().toInt() and 0xff
        val skipped: Int
        // A first byte below 0xfe is the length itself, with a 1-byte prefix; 0xfe means a 3-byte
        // length follows, with a 4-byte prefix.
        val pqLength = when {
            firstLength < 0xfe -> { skipped = 1; firstLength }
            firstLength == 0xfe -> {
                skipped = 4
                val low = buffer.get().toInt() and 0xff
                val middle = buffer.get().toInt() and 0xff
                val high = buffer.get().toInt() and 0xff
                low or (middle shl 8) or (high shl 16)
            }
            else -> throw ProbeFailure("invalid-pq-length")
        }
        if (pqLength !in 1..64) throw ProbeFailure("invalid-pq-length")
        // The prefix and data are padded to a multiple of 4; an 8-byte pq with a 1-byte prefix
        // gives (1+8+3) and ~3 = 12.
        val paddedLength = (skipped + pqLength + 3) and 3.inv()
        // Checked before moving position, since moving past the limit would throw
        // IllegalArgumentException instead of yielding this code.
        if (paddedLength - skipped > buffer.remaining()) {
            throw ProbeFailure("truncated-pq")
        }
        buffer.position(buffer.position() + paddedLength - skipped)
        if (buffer.int != VECTOR) throw ProbeFailure("invalid-fingerprint-vector")
        val fingerprintCount = buffer.int
        // The fingerprints must fill the rest of the packet exactly, 8 bytes each.
        if (fingerprintCount !in 1..16 || buffer.remaining() != fingerprintCount * 8) {
            throw ProbeFailure("invalid-fingerprint-count")
        }
    }
}

/*
 * Measures whether traffic really gets out through the local SOCKS proxy, and ranks endpoint
 * candidates by TCP connect latency. runProbe, runCarrierStableProbe and probeOnce send the probe
 * targets to scanExecutor as lane tasks. socksHttpProbe does the work of one lane: a SOCKS5
 * CONNECT, a TLS handshake with hostname checking, and reading the HTTP status line. scanTcp runs
 * nioScan, a single-selector connect scan, and falls back to pooled blocking connects if it
 * throws; the latencies it finds go into latencyByKey. applyLatencyPriority, fillByFamily and
 * probeExitCandidates read latencyByKey to order candidates. probeExitCandidates probes exits in
 * small waves that mix diversity keys, and keeps failures in recentEndpoints for 25 s so later
 * runs skip them too.
 */
package app.vpn

import android.content.Context
import android.net.Network
import android.util.Log
import androidx.appcompat.widget.k3_2
import androidx.emoji2.text.r_2
import app.vpn.Candidate as EndpointCandidate
import app.vpn.GuardedCall as BlockingTcpPing
import app.vpn.LookupCallable as DnsResolveTask
import app.vpn.ProbeOut as ProbeOutcome
import app.vpn.ProbeResult3 as ProbeResult
import app.vpn.ProbeSummary2 as ProbeSummary
import app.vpn.ProbeTarget2 as ProbeTarget
import app.vpn.VpnState as CoreBridge
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.jvm.internal.Ref

/** Реальная проба живучести через прокси: идём через локальный SOCKS5
 *  наружу по TLS и читаем настоящий HTTP-статус. */
object WhitelistProbe {

  /** Ключи endpoint-ов, недавно не прошедших проверку, и время отказа. */
  val recentEndpoints = ConcurrentHashMap<String, Long>()

  /** Общий DNS-резолвер с ограниченной очередью. */
  val dnsExecutor = ThreadPoolExecutor(
    6, 6, 0L, TimeUnit.MILLISECONDS,
    ArrayBlockingQueue<Runnable>(192),
    NamedThreadFactory(15),
    ThreadPoolExecutor.AbortPolicy(),
  )

  /** Последняя измеренная TCP-задержка по ключу endpoint-а. */
  val latencyByKey = ConcurrentHashMap<String, Long>()

  /** Network, к которому привязываются сокеты пробы вне scoped-режима. */
  val boundNetwork = AtomicReference<Network?>(null)

  /** Пул воркеров скана и целей пробы. */
  val scanExecutor = Executors.newFixedThreadPool(64, NamedThreadFactory(16))

  /**
   * Four targets, each a host and a path, probed over HTTPS port 443. runProbe starts all of them
   * at once, while probeOnce takes one per call in rotation. Target hosts are also the keys of the
   * per-target outcome map built in runProbe.
   */
  val probeTargets = listOf(
    ProbeTarget("", "/library/test/success.html"),
    ProbeTarget("connectivity-check.ubuntu.com", "/"),
    ProbeTarget("connectivitycheck.gstatic.com", "/generate_204"),
    ProbeTarget("cp.cloudflare.com", "/generate_204"),
  )
  /**
   * Increments on every probeOnce call. The caller applies floorMod to the value, so the index
   * stays in range even after the counter overflows to negative.
   */
  val probeRotation = AtomicInteger(0)

  /**
   * Volatile so other threads see the latest write. It is written only through setLastSummary,
   * which also stores a copy in the calling thread's ThreadLocal.
   */
  @Volatile var lastSummary: String = ""
    private set
  /** Итог последней пробы, выполненной в текущем потоке. */
  val lastSummaryLocal = ThreadLocal<String?>()

  /** Извлекает задержку из текста результата пробы. */
  val summaryParser = Regex("")

  /** Сначала кандидаты с известной задержкой (по возрастанию), затем остальные. */
  fun applyLatencyPriority(candidates: ArrayList<EndpointCandidate>): List<EndpointCandidate> {
    // Lists of zero or one element are returned as the same instance, unsorted.
    if (candidates.size <= 1) return candidates
    // Candidates with no cached latency are dropped here by returning null from the lambda. They
    // come back later in the unranked tail.
    val withLatency = candidates.mapNotNull { c ->
      c to (latencyByKey[c.endpointKey] ?: return@mapNotNull null)
    }
    // If nothing is cached, the caller's order is kept unchanged.
    if (withLatency.isEmpty()) return candidates
    // Example: A (no cache), B (120 ms), C (40 ms) gives C, B, and then A. Cached entries come
    // first in ascending latency, and the rest keep their original relative order.
    val ordered = withLatency.sortedBy { it.second }.map { it.first }
    // Keys rather than instances are collected, so the tail excludes every candidate whose
    // endpointKey already appears in the sorted part.
    val picked = ordered.mapTo(HashSet()) { it.endpointKey }
    return ordered + candidates.filter { it.endpointKey !in picked }
  }

  /** Проба: одна цель достаточна, ждём все ответы. */
  fun probeFast(): ProbeSummary = runProbe(8000, CoreBridge.socksPort(), 1, true)

  /** Проба с двумя обязательными целями и заданным бюджетом. */
  fun probeLean(timeoutMs: Int): ProbeSummary = runProbe(timeoutMs, CoreBridge.socksPort(), 2, true)

  /**
   * Runs the same wave sequence as runCarrierStableProbe and returns only its stable flag,
   * dropping the detail text.
   */
  fun isCarrierStable(timeoutMs: Int, socksPort: Int = CoreBridge.socksPort()): Boolean =
    runCarrierStableProbe(timeoutMs, socksPort).stable

  /** До трёх волн пробы подряд; стабильность — две успешные волны. */
  fun runCarrierStableProbe(
    timeoutMs: Int,
    socksPort: Int,
  ): CarrierStableSummary {
    // Three waves. The early exits below can end the run after two waves.
    val waves = 3.coerceIn(2, 3)
    // passes counts waves whose passed() is true. consecutiveFailureWaves grows only on total
    // failures.
    var passes = 0
    var consecutiveFailureWaves = 0
    val detail = StringBuilder()
    for (i in 0 until waves) {
      // Each wave needs two successful targets and does not use waitAll, so a wave may stop as
      // soon as two targets pass.
      val wave = runProbe(timeoutMs, socksPort, 2)
      if (detail.isNotEmpty()) detail.append("  //  ")
      detail.append("стабильная волна ").append(i + 1)
        .append("/").append(waves)
        .append(": ").append(wave.summary)
      // A wave counts as a total failure only when it had targets, tried every one of them, and
      // none succeeded. A partial or deadline-cut wave resets the streak instead.
      if (wave.passed()) {
        passes += 1
        consecutiveFailureWaves = 0
      } else if (wave.total > 0 && wave.attempts == wave.total && wave.ok == 0) {
        consecutiveFailureWaves += 1
      } else {
        consecutiveFailureWaves = 0
      }
      // Success can come early. For example, waves 1 and 2 both pass, so the result is returned at
      // i = 1 and reports 2 waves run.
      if (passes >= 2) {
        val result = CarrierStableSummary(
          true,
          i + 1,
          consecutiveFailureWaves,
          detail.toString(),
        )
        setLastSummary(result.summary)
        return result
      }
      // Stops once two passes are out of reach. For example, after failing waves 1 and 2, passes 0
      // plus 1 remaining wave is less than 2, so wave 3 is never run. A single failed first wave
      // still leaves 0 + 2 and continues.
      if (passes + (waves - i - 1) < 2) {
        val result = CarrierStableSummary(
          false,
          i + 1,
          consecutiveFailureWaves,
          detail.toString(),
        )
        setLastSummary(result.summary)
        return result
      }
      // The 650 ms pause comes only between waves, never after the last one.
      if (i < waves - 1) {
        val interrupted = try {
          Thread.sleep(650L)
          false
        } catch (_: InterruptedException) {
          // The interrupt flag is set again so callers still see the cancellation. The run then
          // reports not stable with the waves done so far.
          Thread.currentThread().interrupt()
          true
        }
        if (interrupted) {
          val result = CarrierStableSummary(
            false,
            i + 1,
            consecutiveFailureWaves,
            detail.toString(),
          )
          setLastSummary(result.summary)
          return result
        }
      }
    }
    val result = CarrierStableSummary(
      passes >= 2,
      waves,
      consecutiveFailureWaves,
      detail.toString(),
    )
    setLastSummary(result.summary)
    return result
  }

  /** Одна цель (по кругу) со своим дедлайном [timeoutMs]. */
  fun probeOnce(timeoutMs: Int): Boolean {
    // getAndIncrement gives each concurrent caller a different index, so parallel calls probe
    // different targets.
    val idx = probeRotation.getAndIncrement()
    val target = probeTargets[Math.floorMod(idx, probeTargets.size)]
    // Clamped to at least 1 ms so the deadline lies after now and every wait below is positive.
    val t = timeoutMs.coerceAtLeast(1)
    val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(t.toLong())
    val guard = r_2(25)
    val lane = TargetCall(target, t, deadline, guard)
    // The lane runs on the shared scanExecutor, so it competes with scan and exit-check tasks for
    // the 64 worker threads.
    val future = scanExecutor.submit(lane)
    val out = try {
      // Waits only until the shared deadline. The wait is at least 1 ns because a non-positive
      // timeout would return immediately.
      future.get((deadline - System.nanoTime()).coerceAtLeast(1L), TimeUnit.NANOSECONDS)
    } catch (_: TimeoutException) {
      // Даём уже идущей пробе ещё немного времени, чтобы учесть её итог.
      val completed = try {
        // On timeout, a result that has already arrived is taken at once. Otherwise the lane gets
        // up to 1500 ms more. Either way its outcome only feeds updateCacheFromResult, and the
        // call still reports failure.
        if (future.isDone) {
          future.get()
        } else {
          future.get(1500L, TimeUnit.MILLISECONDS)
        }
      } catch (_: Exception) {
        null
      }
      completed?.let { updateCacheFromResult(it, t) }
      // The timed-out detail holds only the effective timeout in milliseconds, for example "4000".
      ProbeOutcome("$t", false)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
      ProbeOutcome("проверка отменена", false)
    } catch (e: Exception) {
      ProbeOutcome("сбой зонда: ${e::class.java.simpleName}", false)
    } finally {
      guard.f()
      if (!future.isDone) future.cancel(true)
    }
    // Last summary has the form "<hostOf(target host)>=<detail>".
    setLastSummary(hostOf(target.host) + "=" + out.detail)
    // Only failed outcomes are passed on by recordResult. Successes are ignored there.
    recordResult(out)
    return out.ok
  }

  /** Отмечает endpoint завершённым; true, если он ещё не был учтён. */
  fun recordEndpoint(
    doneSet: HashSet<String>,
    latencies: HashMap<String, Long>,
    completedRef: Ref.IntRef,
    onTcpProgress: (Int, Int, Int) -> Unit,
    breadth: Int,
    endpointKey: String,
    latencyMs: Long?,
  ): Boolean {
    // Set membership makes this idempotent: a second report for the same key changes no counter
    // and returns false. Callers rely on this so that a timeout and a late connect for one
    // endpoint count only once.
    if (!doneSet.add(endpointKey)) return false
    // A null latency marks a failure. Only successes enter latencies, so latencies.size is the
    // live count passed as the third progress argument.
    if (latencyMs != null) latencies[endpointKey] = latencyMs
    // completedRef is shared with the scan loop, which ends when it reaches the total.
    val completed = ++completedRef.element
    // Progress callback exceptions are swallowed, so a faulty listener cannot abort the scan.
    try{ onTcpProgress(completed, breadth, latencies.size) }catch(_:Exception){}
    return true
  }

  /** SOCKS5 CONNECT к [host]:443, TLS-рукопожатие и чтение статус-строки HTTP. */
  fun socksHttpProbe(
    host: String,
    path: String,
    timeoutMs: Int,
    socksPort: Int,
    deadline: Long,
    guard: r_2,
  ): ProbeOutcome {
    // Wall-clock start time, used for the elapsed-milliseconds suffix in every outcome detail.
    val t0 = System.currentTimeMillis()
    val port = 443
    var socket: Socket? = null
    var tls: SSLSocket? = null
    return try {
      // socket is assigned before anything can throw, so the finally block can close it on every
      // path.
      val plain = Socket()
      socket = plain
      // A false result from guard.H ends the probe as cancelled before any network I/O.
      if (!guard.H(plain)) {
        return ProbeOutcome("проверка отменена (${System.currentTimeMillis() - t0}", false)
      }
      // Connects to the local SOCKS listener on socksPort. The timeout is the time left before the
      // shared deadline, capped by timeoutMs.
      plain.connect(
        InetSocketAddress("", socksPort),
        remainingTimeoutMs(deadline, timeoutMs),
      )
      // soTimeout is set again before each blocking read, so each read waits at most the time
      // left, never a fixed full timeout.
      plain.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
      val out = plain.getOutputStream()
      val input = plain.getInputStream()

      // Sends the SOCKS greeting. The check that follows accepts only version 5 with method 0,
      // which is no authentication in RFC 1928. Any other reply, or fewer than two bytes, fails
      // the probe.
      out.write(byteArrayOf())
      out.flush()
      val g = ByteArray(2)
      plain.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
      if (readFully(input, g) != 2 || g[0].toInt() != 5 || g[1].toInt() != 0) {
        return ProbeOutcome("локальный SOCKS $socksPort не поздоровался (${System.currentTimeMillis() - t0}", false)
      }

      // CONNECT request: VER, CMD, RSV, ATYP, a length byte, the host bytes and a two-byte port. 7
      // is the four header bytes plus one length byte plus two port bytes. For example, an 11-byte
      // host gives an 18-byte request.
      val hostBytes = host.toByteArray(Charsets.UTF_8)
      val req = ByteArray(7 + hostBytes.size)
      req[0] = 5
      req[1] = 1 // CMD CONNECT
      req[2] = 0
      req[3] = 3 // ATYP = domain
      req[4] = hostBytes.size.toByte()
      System.arraycopy(hostBytes, 0, req, 5, hostBytes.size)
      // The port is written big-endian, so 443 becomes 0x01, 0xBB.
      req[5 + hostBytes.size] = ((port ushr 8) and 0xff).toByte()
      req[5 + hostBytes.size + 1] = (port and 0xff).toByte()
      out.write(req)
      out.flush()

      // Ответ на CONNECT: префикс 4 байта, хвост BND.* дочитываем.
      val head = ByteArray(4)
      plain.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
      // The reply prefix is VER, REP, RSV, ATYP. A short read means the proxy closed the stream.
      if (readFully(input, head) != 4) {
        return ProbeOutcome("SOCKS оборвал ответ на CONNECT (${System.currentTimeMillis() - t0}", false)
      }
      // A non-zero REP code is turned into readable text by socksErrorText.
      val replyCode = head[1].toInt()
      if (replyCode != 0) {
        return ProbeOutcome("SOCKS отказал: ${socksErrorText(replyCode)} (${System.currentTimeMillis() - t0}", false)
      }
      // Bytes left in BND.ADDR plus BND.PORT. IPv4 leaves 6, IPv6 leaves 18, and a domain leaves
      // its length byte's value plus 2. For example, a domain length of 9 leaves 11 bytes. They
      // must all be consumed so that the TLS handshake starts on the first tunnelled byte.
      val addrRemainder = when (head[3].toInt()) {
        1 -> 4 + 2          // IPv4 + порт
        // The length byte is masked with 0xff, so domain lengths from 128 to 255 are not read as
        // negative.
        3 -> {
          val len = ByteArray(1)
          plain.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
          if (readFully(input, len) != 1) {
            return ProbeOutcome("SOCKS: обрыв в BND.ADDR (${System.currentTimeMillis() - t0}", false)
          }
          (len[0].toInt() and 0xff) + 2 // длина домена + порт
        }
        4 -> 16 + 2         // IPv6 + порт
        else -> return ProbeOutcome("SOCKS: неизвестный ATYP ${head[3].toInt()} (${System.currentTimeMillis() - t0}", false)
      }
      // All three ATYP branches give a positive remainder, so the skip always runs for a valid
      // reply.
      if (addrRemainder > 0) {
        val skip = ByteArray(addrRemainder)
        plain.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
        if (readFully(input, skip) != addrRemainder) {
          return ProbeOutcome("SOCKS: обрыв в хвосте ответа (${System.currentTimeMillis() - t0}", false)
        }
      }

      // Туннель открыт наружу; TLS домена доказывает путь выхода + SNI.
      val sslSocket = (SSLSocketFactory.getDefault() as SSLSocketFactory)
        .createSocket(plain, host, port, true) as SSLSocket
      // The SSLSocket wraps the already-tunnelled plain socket with autoClose true, and host is
      // passed for SNI. It is stored in tls so the finally block closes it.
      tls = sslSocket
      if (!guard.H(sslSocket)) {
        return ProbeOutcome("проверка отменена (${System.currentTimeMillis() - t0}", false)
      }
      sslSocket.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
      val ssl = sslSocket.sslParameters
      // Setting the HTTPS identification algorithm makes the handshake check that the certificate
      // matches host. A mismatch or an untrusted chain throws, and the catch below reports it as a
      // failure.
      ssl.endpointIdentificationAlgorithm = "HTTPS"
      sslSocket.sslParameters = ssl
      sslSocket.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
      // The handshake runs explicitly here so that certificate failures happen before the request
      // is written.
      sslSocket.startHandshake()

      val tlsOut = sslSocket.outputStream
      val tlsIn = sslSocket.inputStream
      // Connection: close asks the server to end the stream after one response. Only the status
      // line is read.
      val request = "GET $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n" +
        "User-Agent: 369SeCuRe\r\n\r\n"
      tlsOut.write(request.toByteArray(Charsets.UTF_8))
      tlsOut.flush()

      sslSocket.soTimeout = remainingTimeoutMs(deadline, timeoutMs)
      // A null line covers both EOF and an empty first line, and both are reported as a silent
      // chain.
      val statusLine = readLine(tlsIn)
        ?: return ProbeOutcome("цепочка МОЛЧИТ: ни байта в ответ (${System.currentTimeMillis() - t0}", false)
      // The first 40 characters of a non-HTTP line are kept in the detail for diagnosis.
      if (!statusLine.startsWith("HTTP/")) {
        return ProbeOutcome("ответ не HTTP: «${statusLine.take(40)}" + "${System.currentTimeMillis() - t0}", false)
      }
      // The status code is the second token of the split line, trimmed. A missing token or a
      // non-number gives null.
      val status = statusLine.split(*charArrayOf()).getOrNull(1)?.trim()?.toIntOrNull()
      // Any code from 100 to 599 counts as success, not only 2xx. For example, both 204 and 403
      // prove that the exit path answered over TLS.
      return when {
        status == null -> ProbeOutcome("битая статус-строка «${statusLine.take(40)}" + "${System.currentTimeMillis() - t0}", false)
        status !in 100..599 -> ProbeOutcome("статус вне диапазона: $status (${System.currentTimeMillis() - t0}", false)
        else -> ProbeOutcome("$status (${System.currentTimeMillis() - t0}", true)
      }
    } catch (e: Exception) {
      // Timeouts, refused connects and TLS failures all end here. The detail is the exception
      // class name, up to 60 characters of its message, and the elapsed time.
      val message = e.message
      val suffix = if (message == null) "" else ": " + message.take(60)
      ProbeOutcome("${e::class.java.simpleName}$suffix" +
        " (${System.currentTimeMillis() - t0}", false)
    } finally {
      // Called on every return path, including early returns from inside try.
      closeAll(guard, tls, socket)
    }
  }

  private fun closeAll(guard: r_2, tls: SSLSocket?, socket: Socket?) {
    // guard.N is called for both sockets before either is closed. Nulls are passed through when a
    // socket was never created.
    guard.N(tls)
    guard.N(socket)
    // TLS is closed first. Because of autoClose this also closes the plain socket, so the second
    // close is a no-op. Errors from closing are ignored.
    try { tls?.close() } catch (_: Exception) {}
    try { socket?.close() } catch (_: Exception) {}
  }

  /** Остаток до deadline, не больше [fallbackMs]; после дедлайна — 1500 мс. */
  fun remainingTimeoutMs(deadline: Long, fallbackMs: Int): Int {
    // Example with fallbackMs 4500: a deadline 2300 ms away gives 2300, and a deadline 9000 ms
    // away gives 4500.
    val remaining = deadline - System.nanoTime()
    // Once the deadline has passed, 1500 is returned instead of 0. For Socket timeouts, 0 means
    // wait forever, so late steps still get a bounded wait.
    if (remaining <= 0L) return 1500
    // Rounded up to 1 ms, so a deadline under 1 ms away never becomes 0 either.
    val remainingMs = TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1L)
    // A fallbackMs of zero or less is treated as 1.
    return remainingMs.coerceAtMost(fallbackMs.coerceAtLeast(1).toLong()).toInt()
  }

  /** Читает одну строку (до 200 байт) без CR/LF; null, если строка пуста. */
  fun readLine(stream: InputStream): String? {
    // Reads one byte at a time, so nothing past the status line is consumed. Each byte is mapped
    // straight to a char, which is correct only for ASCII status lines.
    val builder = StringBuilder()
    val one = ByteArray(1)
    var read = 0
    while (read < 200) {
      // At EOF the loop stops and returns whatever was gathered.
      if (stream.read(one) < 0) break
      // The 200-byte cap counts every byte except the final LF, CR bytes included, so a very long
      // line is cut off there.
      val c = one[0].toInt().toChar()
      if (c == '\n') break
      if (c != '\r') builder.append(c)
      read++
    }
    // A blank line and an immediate EOF both give null, so callers cannot tell them apart.
    return if (builder.isEmpty()) null else builder.toString()
  }

  /** Читает до заполнения [buffer] или конца потока; возвращает число прочитанных байт. */
  fun readFully(stream: InputStream, buffer: ByteArray): Int {
    // Loops because a single read may return fewer bytes than asked.
    var offset = 0
    while (offset < buffer.size) {
      val read = stream.read(buffer, offset, buffer.size - offset)
      // Stops early only at EOF. Callers compare the returned count with the buffer size to detect
      // a truncated reply.
      if (read < 0) break
      offset += read
    }
    return offset
  }

  /**
   * Maps SOCKS5 REP codes from RFC 1928 to text. Codes outside 1 to 8 are shown as the number
   * itself.
   */
  fun socksErrorText(code: Int): String = when (code) {
    1 -> "общий сбой upstream"
    2 -> "запрещено правилами"
    3 -> "сеть недоступна"
    4 -> "хост недоступен"
    5 -> ""
    6 -> ""
    7 -> "команда не поддержана"
    8 -> "тип адреса не поддержан"
    else -> "$code"
  }

  /** Добирает [out] до [limit]: предпочтительные хосты, затем семейство 0,
   *  затем по одному кандидату из каждого семейства по кругу. */
  fun fillByFamily(out: ArrayList<EndpointCandidate>, limit: Int, pool: List<EndpointCandidate>) {
    // LinkedHashMap keeps the order in which families first appear in pool, and each group keeps
    // pool order.
    val byFamily = LinkedHashMap<Int, MutableList<EndpointCandidate>>()
    for (candidate in pool) {
      byFamily.getOrPut(EndpointRanker.familyOf(candidate)) { ArrayList() }.add(candidate)
    }
    // Preferred hosts come first, fastest cached latency first. Entries with no cached latency
    // sort last because of Long.MAX_VALUE.
    val preferred = pool.filter { EndpointRanker.isPreferredHost(it.host) }
      .sortedBy { latencyByKey[it.endpointKey] ?: Long.MAX_VALUE }
    // Only preferred candidates are recorded in taken. The family-0 and round-robin phases check
    // it so that a preferred candidate is not added twice.
    val taken = HashSet<String>(preferred.size * 2)
    for (candidate in preferred) {
      taken.add(candidate.endpointKey)
      out.add(candidate)
      if (out.size >= limit) return
    }
    // Family 0 is drained completely before any other family gets a slot.
    for (candidate in byFamily[0] ?: emptyList()) {
      if (candidate.endpointKey !in taken) {
        out.add(candidate)
        if (out.size >= limit) return
      }
    }
    // Remaining families are visited in ascending order, one element each per round. Example:
    // families 1 = [a, b] and 2 = [c] add a, c, then b.
    val families = byFamily.keys.filter { it != 0 }.sorted()
    var round = 0
    while (out.size < limit) {
      var any = false
      for (family in families) {
        val group = byFamily[family]
        // Families with no element left at this round index are skipped.
        if (group == null || round >= group.size) continue
        val candidate = group[round]
        // any is set even when the candidate is skipped as taken, so a round made only of
        // duplicates still moves on to the next index.
        any = true
        if (candidate.endpointKey in taken) continue
        out.add(candidate)
        if (out.size >= limit) break
      }
      // Ends the loop when every family is exhausted, so it finishes even if limit is never
      // reached.
      if (!any) return
      round++
    }
  }

  /**
   * Returns true only when this add filled out to limit. A duplicate key adds nothing and returns
   * false, so callers keep scanning.
   */
  fun addIfNew(
    taken: HashSet<String>,
    out: ArrayList<EndpointCandidate>,
    limit: Int,
    candidate: EndpointCandidate,
  ): Boolean {
    if (taken.add(candidate.endpointKey)) {
      out.add(candidate)
      if (out.size >= limit) return true
    }
    return false
  }

  /** Время TCP-соединения с [host]:[port] (до двух адресов, общий бюджет 900 мс). */
  fun measureTcpConnect(host: String, port: Int, scope: k3_2?): Long {
    // The 900 ms budget starts before DNS, so the returned time includes name resolution as well
    // as the TCP handshake.
    scope?.p()
    val started = System.nanoTime()
    val deadline = TimeUnit.MILLISECONDS.toNanos(900) + started
    var lastError: Exception? = null
    // resolve sits outside the try, so DNS timeouts and failures propagate to the caller instead
    // of being recorded as lastError. At most two addresses are tried.
    for (address in resolve(host, deadline, scope).take(2)) {
      // Computed from the time left and clamped to at least 1 ms, because a connect timeout of 0
      // would mean waiting forever.
      val connectTimeout = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
        .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
      // Once the shared deadline has passed, no further address is tried.
      if (System.nanoTime() >= deadline) break
      try {
        Socket().use { socket ->
          if (scope != null) {
            // In scoped mode the socket is bound to scope.g_3 as a Network. A failed bind is
            // passed to scope.j with a message.
            scope.p()
            try {
              (scope.g_3 as Network).bindSocket(socket)
            } catch (_: Exception) {
              scope.j("scoped TCP bind failed")
            }
            scope.p()
          } else {
            // Outside scoped mode the socket is bound to boundNetwork if one is set. A failed bind
            // is ignored, and the socket then uses the default route.
            val network = boundNetwork.get()
            if (network != null) {
              try { network.bindSocket(socket) } catch (_: Exception) {}
            }
          }
          // use closes the socket right after connecting. Only the time to connect is measured,
          // and no data is sent.
          socket.connect(InetSocketAddress(address, port), connectTimeout)
        }
        // Returns on the first address that connects. The time counts from the start of the
        // method.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
      } catch (e: Exception) {
        lastError = e
      }
      scope?.p()
    }
    // Rethrows the last connect error. If no address was tried, for example because the deadline
    // had passed, a deadline SocketTimeoutException is thrown instead.
    throw lastError ?: SocketTimeoutException("TCP deadline")
  }

  /**
   * The host is trimmed and lowercased, so "Example.com:443" and "example.com:443" share one key.
   * The scans probe each such key once.
   */
  fun hostPortKey(candidate: EndpointCandidate): String =
    candidate.host.trim().lowercase(Locale.ROOT) + ":" + candidate.port

  /**
   * Makes later probe sockets outside scoped mode use the default network again.
   */
  fun clearBoundNetwork() {
    boundNetwork.set(null)
  }

  /** Волнами проверяет кандидатов через выход [exitUri] и возвращает рабочие по задержке. */
  fun probeExitCandidates(
    ctx: Context,
    candidates: List<EndpointCandidate>,
    exitUri: String,
    maxWorking: Int,
    waveHint: Int,
    basePort: Int = 10850,
    maxCandidates: Int,
    timeoutMs: Int,
    priorityHosts: Set<String> = emptySet(),
    preferredKeys: Set<String>,
    log: (String) -> Unit = {},
    onProbed: (EndpointCandidate, Long) -> Unit = { _, _ -> },
    shouldCancel: () -> Boolean,
  ): List<ProbeResult> {
    // With no candidates, nothing is selected and no log line is written.
    if (candidates.isEmpty()) return emptyList()
    // No exclusions are passed, so ordered holds every selected candidate in selectCandidates'
    // priority order. maxCandidates caps its size.
    var ordered = selectCandidates(candidates, maxCandidates, priorityHosts, preferredKeys, emptySet())
    // Reordering needs at least two candidates, and is skipped if the run is already cancelled.
    if (ordered.size > 1 && !shouldCancel()) {
      val cached = ordered.mapNotNull { c -> latencyByKey[c.endpointKey]?.let { c to it } }
      // If at least half of the candidates have a cached latency, the cache alone sets the order
      // and no TCP scan runs. For example, with 10 candidates, 5 cached is enough, while 4 cached
      // triggers a scan.
      if (cached.size * 2 >= ordered.size) {
        val sorted = cached.sortedBy { it.second }.map { it.first }
        val keys = sorted.mapTo(HashSet()) { it.endpointKey }
        val rest = ordered.filter { it.endpointKey !in keys }
        ordered = if (rest.isEmpty()) sorted else sorted + rest
      } else {
        // The fresh scan uses up to 64 parallel connects, one per candidate, and also refreshes
        // latencyByKey. A failed scan leaves the order unchanged.
        val pinged = try {
          scanTcp(ordered, minOf(64, ordered.size.coerceAtLeast(1)), ordered.size, { _, _, _ -> }, null)
        } catch (_: Exception) {
          emptyList()
        }
        // Reachable candidates come first by latency. The unreachable ones follow in their
        // previous order, so a scan only reorders and never drops anything.
        if (!shouldCancel() && pinged.isNotEmpty()) {
          val byKey = pinged.associateBy { it.endpoint.endpointKey }
          val sorted = pinged.sortedBy { it.latencyMs }.map { it.endpoint }
          val rest = ordered.filter { !byKey.containsKey(it.endpointKey) }
          ordered = if (rest.isEmpty()) sorted else sorted + rest
        }
      }
    }
    // Wave size is the number of candidates probed together. For two or more candidates it stays
    // between 2 and ordered.size.
    val wave = if (ordered.size <= 1) {
      ordered.size.coerceAtLeast(0)
    } else {
      (if (waveHint > 3 && waveHint >= 10 && waveHint <= 3) waveHint else 3).coerceIn(2, ordered.size)
    }
    log("на проверку: " + ordered.groupingBy { it.transport }.eachCount().entries
      .joinToString(", ") { "${it.key}=${it.value}" } + " · wave=" + wave + " [APK-MULTI-XRAY-BG-V1]")
    // working collects confirmed exits. deferredKeys holds diversity keys that are not probed
    // again during this run.
    val working = ArrayList<ProbeResult>()
    // deferredKeys grows from two sources: fresh shared failures, and candidates marked failed in
    // this run.
    val deferredKeys = HashSet<String>()
    // Candidates that were not picked for a wave go back into queue for later waves.
    val queue = ArrayDeque(ordered)
    // portOffset moves forward by the size of each batch, so each wave gets a port base above
    // every earlier one.
    var portOffset = 0
    var checked = 0
    // Stops when the queue is empty, enough exits work, or shouldCancel is true.
    while (queue.isNotEmpty() && working.size < maxWorking && !shouldCancel()) {
      // Недавние отказы откладываем, устаревшие записи убираем.
      val cutoff = System.currentTimeMillis() - 25000L
      val fresh = HashSet<String>()
      val stale = ArrayList<String>()
      for ((key, failedAt) in recentEndpoints) {
        if (failedAt >= cutoff) fresh.add(key) else stale.add(key)
      }
      for (key in stale) recentEndpoints.remove(key)
      // Fresh keys stay deferred for the rest of this run, even after they expire from
      // recentEndpoints.
      deferredKeys.addAll(fresh)
      var pending = queue.toList()
      // Splits the pending candidates into this wave, candidates sent back for later, and skipped
      // ones.
      val split = if (wave > 0 && pending.isNotEmpty()) {
        // sortedBy a boolean is stable and puts false first, so preferred keys move to the front
        // and keep their order.
        if (preferredKeys.isNotEmpty()) {
          pending = pending.sortedBy { it.endpointKey !in preferredKeys }
        }
        val selected = ArrayList<EndpointCandidate>(wave)
        val overflow = ArrayList<EndpointCandidate>()
        val duplicates = ArrayList<EndpointCandidate>()
        val skipped = ArrayList<EndpointCandidate>()
        val used = HashSet<String>()
        // Each diversity key appears at most once per wave. A duplicate returns to the queue and
        // may run in a later wave.
        for (candidate in pending) {
          val key = diversityKey(candidate)
          when {
            // Deferred keys are skipped for good, not requeued. They are reported through onProbed
            // with Long.MIN_VALUE.
            key in deferredKeys -> skipped.add(candidate)
            key in used -> duplicates.add(candidate)
            selected.size >= wave -> overflow.add(candidate)
            else -> {
              selected.add(candidate)
              used.add(key)
            }
          }
        }
        // Overflow goes back before duplicates, so candidates with distinct keys keep their place
        // in line.
        DiverseProofBatch(selected, overflow + duplicates, skipped)
      } else {
        DiverseProofBatch(emptyList(), pending, emptyList())
      }
      // Candidates not probed in this wave become the whole queue for the next iteration.
      queue.clear()
      queue.addAll(split.deferred)
      for (candidate in split.skipped) {
        if (shouldCancel() || Thread.currentThread().isInterrupted) {
          return working.sortedBy { it.latencyMs }
        }
        // Long.MIN_VALUE marks a candidate that was skipped without being probed.
        onProbed(candidate, Long.MIN_VALUE)
      }
      val batch = split.selected
      // An empty batch means that everything pending was deferred, and the loop ends.
      if (batch.isEmpty()) break
      // Example with basePort 10850 and waves of 3: the waves use 10850, 10853, 10856, and so on.
      // The port is handed to each ExitCheckTask.
      val port = basePort + portOffset
      // A batch of two or more that is not cancelled logs the fallback message and yields null.
      // The candidates are then checked through one task each below.
      val batchLatencies: List<Long>? = if (batch.size >= 2) {
        val keys = batch.map { it.endpointKey }
        1.coerceIn(1, 2)
        if (keys.isEmpty()) {
          emptyList()
        } else if (shouldCancel() || Thread.currentThread().isInterrupted) {
          List(keys.size) { -1L }
        } else {
          CoreBridge.log("MULTI-XRAY: fallback per-process — ТВ: второе ядро недоступно [APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-PROMOTE-SIDECAR-V1|APK-MULTI-CONFIG-SCOPE-V1|APK-XHTTP-PARITY-EXTRA-V1|APK-SIDECAR-REAP-V1]")
          null
        }
      } else {
        null
      }
      // Cancellation is checked again before any tasks start, so a cancelled run returns the exits
      // found so far.
      if (shouldCancel() || Thread.currentThread().isInterrupted) {
        return working.sortedBy { it.latencyMs }
      }
      // When a latency exists for every batch member, onProbed is called for each, and then
      // results are applied without tasks. A negative latency marks the candidate failed.
      if (batchLatencies != null && batchLatencies.size == batch.size) {
        for (index in batch.indices) {
          if (shouldCancel() || Thread.currentThread().isInterrupted) {
            return working.sortedBy { it.latencyMs }
          }
          onProbed(batch[index], batchLatencies[index])
        }
        for (index in batch.indices) {
          if (shouldCancel()) return working.sortedBy { it.latencyMs }
          val latencyMs = batchLatencies[index]
          if (latencyMs >= 0L) {
            if (working.size < maxWorking) working.add(ProbeResult(batch[index], latencyMs))
          } else {
            markFailed(deferredKeys, timeoutMs, batch[index])
          }
        }
        // The whole batch counts as checked, and the port base moves past it.
        checked += batch.size
        portOffset += batch.size
        log("проверено $checked/${ordered.size}, реально рабочих: ${working.size} [multi/APK-MULTI-XRAY-PROBE-V1|APK-MULTI-XRAY-BG-V1|APK-PROMOTE-SIDECAR-V1|APK-MULTI-CONFIG-SCOPE-V1|APK-XHTTP-PARITY-EXTRA-V1|APK-SIDECAR-REAP-V1]")
        continue
      }
      // Each task takes its own candidate index and the shared port base. onProbed is passed into
      // the task and is not called here for these candidates.
      val ecs = ExecutorCompletionService<Pair<EndpointCandidate, Long>>(scanExecutor)
      val futures = batch.mapIndexed { index, candidate ->
        ecs.submit(ExitCheckTask(shouldCancel, candidate, ctx, exitUri, port, index, timeoutMs, onProbed))
      }
      try {
        // Grace is timeoutMs / 3, clamped between 700 and 1500 ms. A timeout of 1500 gives 700,
        // 3000 gives 1000, and 6000 gives 1500.
        val graceMs = minOf(1500L, maxOf(700L, timeoutMs.toLong() / 3L))
        // Results are collected for at most timeoutMs plus grace, counted from now.
        val deadline = 1.coerceIn(1, 2) * timeoutMs.toLong() + graceMs + System.currentTimeMillis()
        var received = 0
        // Results are handled in the order they complete, not in submit order. A null from poll
        // means the time ran out and ends collection early.
        while (received < batch.size && working.size < maxWorking) {
          if (shouldCancel()) {
            futures.forEach { it.cancel(true) }
            return working.sortedBy { it.latencyMs }
          }
          val remaining = deadline - System.currentTimeMillis()
          if (remaining <= 0L) break
          val next = (try {
            ecs.poll(remaining, TimeUnit.MILLISECONDS)
          } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            futures.forEach { it.cancel(true) }
            return working.sortedBy { it.latencyMs }
          }) ?: break
          // received counts every completed future, including ones that threw.
          received++
          val result = try { next.get() } catch (_: Exception) { null }
          if (shouldCancel()) {
            futures.forEach { it.cancel(true) }
            return working.sortedBy { it.latencyMs }
          }
          // A task that threw gives a null result. It is neither added to working nor marked
          // failed.
          if (result != null) {
            // A non-negative latency is a working exit. A negative one marks the candidate's
            // diversity key as failed.
            if (result.second >= 0L) {
              working.add(ProbeResult(result.first, result.second))
              // Once maxWorking is reached, the remaining tasks are cancelled and the loop
              // condition ends collection.
              if (working.size >= maxWorking) {
                futures.forEach { if (!it.isDone) it.cancel(true) }
              }
            } else {
              markFailed(deferredKeys, timeoutMs, result.first)
            }
          }
        }
      } finally {
        // Tasks still running are cancelled, so stragglers do not overlap the next wave.
        futures.forEach { if (!it.isDone) it.cancel(true) }
      }
      // The whole batch counts as checked, even if some results never arrived before the deadline.
      checked += batch.size
      portOffset += batch.size
      log("проверено $checked/${ordered.size}, реально рабочих: ${working.size}")
    }
    // Exits are returned fastest first. Every early return above sorts the same way.
    return working.sortedBy { it.latencyMs }
  }

  /** Помечает кандидата отложенным; при длинном таймауте запоминает отказ на 25 с. */
  fun markFailed(deferredKeys: HashSet<String>, timeoutMs: Int, candidate: EndpointCandidate) {
    // Failures are tracked by diversity key, so they also block other candidates with the same
    // host, port and transport.
    val key = diversityKey(candidate)
    deferredKeys.add(key)
    // Only timeouts of 3500 ms or more write the shared map. Failures under shorter timeouts defer
    // the key only within the current run.
    if (timeoutMs >= 3500) {
      val now = System.currentTimeMillis()
      // A blank key is never written to the shared map.
      if (!key.isBlank()) {
        recentEndpoints[key] = now
        // Pruning runs only when the map grows past 512 entries, and it removes only entries older
        // than 25 s. A map full of fresh failures stays above 512.
        if (recentEndpoints.size > 512) {
          val cutoff = now - 25000L
          val stale = recentEndpoints.entries.filter { it.value < cutoff }.map { it.key }
          for (staleKey in stale) recentEndpoints.remove(staleKey)
        }
      }
    }
  }

  /** IPv6 (есть ':') или строка только из цифр и точек. */
  fun isIpLiteral(host: String): Boolean {
    // This is only a shape check. Any host containing ':' counts as IPv6. Otherwise only digits
    // and dots may appear, and InetAddress.getByName then does the actual parsing. An empty host
    // is false.
    if (host.isNotEmpty()) {
      if (!host.contains(':')) {
        for (ch in host) {
          if (!Character.isDigit(ch) && ch != '.') return false
        }
        return true
      }
      return true
    }
    return false
  }

  /**
   * Logging failures are ignored so that diagnostics can never break a scan.
   */
  fun logNio(message: String) {
    try {
      Log.i("WhitelistTester", "APK-TCP-NIO-REFILL-V1: $message")
    } catch (_: Exception) {}
  }

  /** Неудачный результат с распознанной задержкой передаётся в [ProbeHealth]. */
  fun recordResult(out: ProbeOutcome) {
    // Only failures whose detail yields a numeric first group from summaryParser are passed to
    // ProbeHealth. Errors from ProbeHealth are ignored.
    if (!out.ok) {
      val latency = summaryParser.find(out.detail)?.groupValues?.getOrNull(1)?.toLongOrNull()
      if (latency != null) {
        try {
          ProbeHealth.record(ProbeHealth.current(), latency, out.detail, false, false)
        } catch (_: Exception) {}
      }
    }
  }

  /** Отбор до [limit] кандидатов: не больше двух на хост, приоритет
   *  предпочтительным ключам и хостам, остальное — по семействам. */
  fun selectCandidates(
    candidates: List<EndpointCandidate>,
    limit: Int,
    priorityHosts: Set<String>,
    preferredKeys: Set<String>,
    excluded: Set<String>,
  ): List<EndpointCandidate> {
    // Without a positive limit and at least one candidate, the empty list is returned.
    var picked: List<EndpointCandidate> = emptyList()
    if (limit > 0 && candidates.isNotEmpty()) {
      val size = candidates.size
      if (size > 0) {
        // withIndex makes the sort fully ordered. Candidates tie on preferred key and priority
        // host, and then keep their input order.
        val ranked = candidates.withIndex()
          .sortedWith(
            compareBy<IndexedValue<EndpointCandidate>>(
              { if (it.value.endpointKey in preferredKeys) 0 else 1 },
              { if (it.value.host in priorityHosts) 0 else 1 },
              { it.index },
            ),
          )
          .map { it.value }
        // Duplicate endpointKeys are dropped here. Host is compared exactly as given, without
        // lowercasing.
        val perHost = HashMap<String, Int>()
        val seen = HashSet<String>()
        val primary = ArrayList<EndpointCandidate>(candidates.size)
        val overflow = ArrayList<EndpointCandidate>()
        for (candidate in ranked) {
          if (seen.add(candidate.endpointKey)) {
            val count = perHost[candidate.host] ?: 0
            // At most two candidates per host go into primary. For example, host h with keys k1,
            // k2 and k3 gives k1 and k2 in primary and k3 in overflow.
            if (count >= 2) {
              overflow.add(candidate)
              continue
            }
            perHost[candidate.host] = count + 1
            primary.add(candidate)
          }
        }
        // The fill target is the full candidate count, not limit, so every candidate gets a rank.
        // The limit is applied at the end, after exclusions.
        val result = ArrayList<EndpointCandidate>(size)
        picked = result
        // taken is shared by the addIfNew phases, so each key is added at most once across them.
        val taken = HashSet<String>(size * 2)
        // The labelled run lets any phase stop all the filling with return@fill once result is
        // full.
        run fill@{
          // Phase order: preferred key and preferred host, then preferred host alone, then
          // preferred key alone, then priority host. After that come stable and unstable primary
          // candidates by family, and the same two from overflow.
          if (preferredKeys.isNotEmpty()) {
            for (candidate in primary) {
              if (candidate.endpointKey in preferredKeys &&
                EndpointRanker.isPreferredHost(candidate.host) &&
                addIfNew(taken, result, size, candidate)
              ) return@fill
            }
          }
          for (candidate in primary) {
            if (EndpointRanker.isPreferredHost(candidate.host) && addIfNew(taken, result, size, candidate)) {
              return@fill
            }
          }
          if (preferredKeys.isNotEmpty()) {
            for (candidate in primary) {
              if (candidate.endpointKey in preferredKeys && addIfNew(taken, result, size, candidate)) {
                return@fill
              }
            }
          }
          // This phase adds to result directly and does not update taken. The chosen set below is
          // rebuilt from result, so later phases still skip these candidates.
          if (priorityHosts.isNotEmpty()) {
            for (candidate in primary) {
              if (candidate.endpointKey !in taken && candidate.host in priorityHosts) {
                result.add(candidate)
                if (result.size >= size) return@fill
              }
            }
          }
          // Rebuilt from result, so it covers every phase above, including the priority-host
          // phase.
          val chosen = result.map { it.endpointKey }.toHashSet()
          val rest = primary.filter { it.endpointKey !in chosen }
          // fillByFamily only checks its own preferred-host keys for duplicates, so candidates
          // already chosen are filtered out of rest before each call.
          fillByFamily(result, size, rest.filter { EndpointRanker.isStable(it) })
          // Unstable candidates are used only after the stable ones fail to fill the list.
          if (result.size < size) {
            fillByFamily(result, size, rest.filterNot { EndpointRanker.isStable(it) })
          }
          // Third and later candidates per host are used only as a last resort, again stable
          // before unstable.
          if (result.size < size) {
            val chosenNow = result.map { it.endpointKey }.toHashSet()
            val extra = overflow.filter { it.endpointKey !in chosenNow }
            fillByFamily(result, size, extra.filter { EndpointRanker.isStable(it) })
            if (result.size < size) {
              fillByFamily(result, size, extra.filterNot { EndpointRanker.isStable(it) })
            }
          }
        }
      }
      // Excluded keys are removed after ranking, so an excluded candidate never takes a slot out
      // of limit.
      return picked.asSequence().filterNot { it.endpointKey in excluded }.take(limit).toList()
    }
    // Reached only when limit is not positive or candidates is empty.
    return picked
  }

  /**
   * The same selection as selectCandidates, with no exclusions.
   */
  fun pickCandidates(
    candidates: List<EndpointCandidate>,
    limit: Int,
    priorityHosts: Set<String>,
    preferredKeys: Set<String>,
  ): List<EndpointCandidate> = selectCandidates(candidates, limit, priorityHosts, preferredKeys, emptySet())

  /**
   * Lowercased and trimmed host, port and transport. Entries differing only in transport get
   * separate keys, so they can share a wave and have separate failure records.
   */
  fun diversityKey(candidate: EndpointCandidate): String {
    val host = candidate.host.trim().lowercase(Locale.ROOT)
    val transport = candidate.transport.trim().lowercase(Locale.ROOT)
    return host + ":" + candidate.port + ":" + transport
  }

  /** TCP-скан кандидатов: NIO, при его сбое — блокирующие соединения. */
  fun scanTcp(
    candidates: List<EndpointCandidate>,
    parallelism: Int,
    limit: Int,
    onProgress: (Int, Int, Int) -> Unit,
    scope: k3_2?,
  ): List<ProbeResult> {
    // The scope check runs before anything else. An empty list returns without logging or touching
    // the cache.
    scope?.p()
    if (candidates.isEmpty()) return emptyList()
    // Only the first limit candidates are scanned.
    val head = candidates.take(limit)
    val unique = head.take(head.size.coerceAtLeast(0)).distinctBy { hostPortKey(it) }
    val started = System.nanoTime()
    // NIO is tried first. If it throws while the thread is interrupted, the result is an empty map
    // with no fallback. Any other failure yields null, which starts the blocking fallback.
    var latencies: Map<String, Long>? = try {
      nioScan(unique, parallelism, onProgress, scope)
    } catch (e: Exception) {
      scope?.p()
      val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
      if (Thread.currentThread().isInterrupted) {
        logNio("NIO TCP-скан прерван, blocking fallback не запущен: endpoints=${unique.size} window=${minOf(256, unique.size)} elapsedMs=$elapsedMs причина=${e.javaClass.simpleName}")
        emptyMap()
      } else {
        logNio("NIO TCP-скан переключён на blocking fallback: endpoints=${unique.size} window=${minOf(256, unique.size)} elapsedMs=$elapsedMs причина=${e.javaClass.simpleName}")
        null
      }
    }
    // Blocking fallback: each candidate gets a task on scanExecutor, and the semaphore is shared
    // by all of them.
    if (latencies == null) {
      // workers is clamped to 1 to 64 and sizes both the semaphore and the round estimate for the
      // time budget.
      val workers = parallelism.coerceIn(1, 64)
      val semaphore = Semaphore(workers)
      val ecs = ExecutorCompletionService<Pair<String, Long?>>(scanExecutor)
      val results = HashMap<String, Long>(unique.size)
      val futures = ArrayList<Future<Pair<String, Long?>>>(unique.size)
      var done = 0
      try {
        try { onProgress(0, unique.size, 0) } catch (_: Exception) {}
        for (candidate in unique) {
          scope?.p()
          futures.add(ecs.submit(BlockingTcpPing(semaphore, scope, candidate) as Callable<Pair<String, Long?>>))
        }
        // Budget: 1400 ms per round of workers plus 500, capped at 30 s. For example, 100
        // endpoints with 64 workers make 2 rounds, which gives 3300 ms.
        val rounds = (unique.size + workers - 1) / workers
        val budgetMs = ((900 + 500L) * rounds.coerceAtLeast(1) + 500L).coerceAtMost(30000L)
        val deadline = System.currentTimeMillis() + budgetMs
        while (done < unique.size && !Thread.currentThread().isInterrupted) {
          scope?.p()
          var waitMs = deadline - System.currentTimeMillis()
          if (waitMs <= 0L) break
          // With a scope, the wait is sliced into 50 ms polls so that scope.p() runs often. An
          // empty poll then loops again instead of ending the wait.
          if (scope != null) waitMs = minOf(waitMs, 50L)
          val next = try {
            ecs.poll(waitMs, TimeUnit.MILLISECONDS)
          } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            break
          }
          if (next == null) {
            if (scope != null) continue
            break
          }
          scope?.p()
          // done counts every completed task. A task that threw, or one with a null latency,
          // counts toward done but not toward results.
          done++
          val result = try { next.get() } catch (_: Exception) { null }
          val latencyMs = result?.second
          if (result != null && latencyMs != null) results[result.first] = latencyMs
          try { onProgress(done, unique.size, results.size) } catch (_: Exception) {}
        }
      } finally {
        // Unfinished tasks are cancelled even on a normal exit past the deadline.
        for (future in futures) {
          if (!future.isDone) future.cancel(true)
        }
        // Thread.interrupted() clears the flag and returns its old value, so this line leaves the
        // interrupt flag as it was.
        if (Thread.interrupted()) Thread.currentThread().interrupt()
      }
      // An incomplete scoped scan is passed to scope.j.
      if (scope != null) {
        val total = unique.size
        scope.p()
        if (done < total) scope.j("scoped TCP scan incomplete")
      }
      latencies = results
    }
    scope?.p()
    val found = ArrayList<ProbeResult>()
    // Results are mapped back to every head entry through its hostPortKey, so duplicates removed
    // before scanning still get a latency.
    for (candidate in head) {
      val latencyMs = latencies[hostPortKey(candidate)]
      if (latencyMs != null) found.add(ProbeResult(candidate, latencyMs))
    }
    // Ties on latency are broken by endpointKey, which keeps the order the same between runs.
    val sorted = found.sortedWith(compareBy<ProbeResult>({ it.latencyMs }, { it.endpoint.endpointKey }))
    // When the cache holds more than 4096 entries it is cleared entirely before the new results
    // are written.
    if (latencyByKey.size > 4096) latencyByKey.clear()
    for (result in sorted) latencyByKey[result.endpoint.endpointKey] = result.latencyMs
    return sorted
  }

  /** NIO TCP-скан: один selector владеет всеми сокетами; DNS идёт отдельным
   *  ограниченным окном. Возвращает задержку по ключу host:port. */
  fun nioScan(
    candidates: List<EndpointCandidate>,
    parallelism: Int,
    onProgress: (Int, Int, Int) -> Unit,
    scope: k3_2?,
  ): Map<String, Long> {
    // Without candidates, the selector is never opened and no log line is written.
    scope?.p()
    if (candidates.isEmpty()) return emptyMap()
    // At most 6 DNS lookups run at once, whatever the parallelism.
    val dnsWindow = minOf(parallelism.coerceIn(1, 64), 6)
    val size = candidates.size
    // At most 256 sockets are open at once.
    val window = minOf(256, size)
    // The budget follows whichever stage needs more rounds. Example: 30 hosts with dnsWindow 6
    // give 5 DNS rounds and 1 TCP round, so 1400 × 5 + 500 = 7500 ms. It is capped at 30 s.
    val dnsRounds = ((size + dnsWindow - 1) / dnsWindow).coerceAtLeast(1)
    val tcpRounds = ((size + window - 1) / window).coerceAtLeast(1)
    val rounds = maxOf(dnsRounds, tcpRounds).toLong()
    val connectMs = 900L
    val budgetMs = ((connectMs + 500L) * rounds + 500L).coerceAtMost(30000L)
    val started = System.nanoTime()
    val deadline = TimeUnit.MILLISECONDS.toNanos(budgetMs) + started
    val connectNanos = TimeUnit.MILLISECONDS.toNanos(connectMs)
    // latencies, done and startedKeys are all keyed by hostPortKey. done guarantees that each
    // endpoint counts once in completed.
    val latencies = HashMap<String, Long>(candidates.size)
    val done = HashSet<String>(candidates.size)
    val startedKeys = HashSet<String>(candidates.size)
    try { onProgress(0, size, 0) } catch (_: Exception) {}
    // Ref.IntRef counters are shared by the helper methods below, which update them in place.
    val completed = Ref.IntRef()
    val startedTcp = Ref.IntRef()
    val dnsFailed = Ref.IntRef()
    val alive = Ref.IntRef()
    val peak = Ref.IntRef()
    // If the selector cannot open, the failure is logged and rethrown, and scanTcp then takes its
    // blocking fallback.
    val selector = try {
      Selector.open()
    } catch (e: Exception) {
      val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
      val interrupted = Thread.currentThread().isInterrupted
      logNio("NIO TCP-скан: endpoints=$size window=$window elapsedMs=$elapsedMs alive=0 peak=0 unfinished=$size startedTcp=0 completed=0 dnsFailed=0 отмена=$interrupted ошибка=${e.javaClass.simpleName}")
      throw e
    }
    // pending maps each registered selection key to its connection, so that selector events and
    // timeouts can find it.
    val pending = HashMap<SelectionKey, PendingConnection>(window)
    val resolved = ArrayDeque<ResolvedEndpoint>(window)
    val unresolved = ArrayDeque<EndpointCandidate>(size)
    // DNS tasks run on scanExecutor, and their futures complete through dnsEcs.
    val dnsEcs = ExecutorCompletionService<ResolvedEndpoint>(scanExecutor)
    // dnsInFlight maps each lookup future back to its candidate. Its size is the number of lookups
    // in flight, limited by dnsWindow.
    val dnsInFlight = LinkedHashMap<Future<ResolvedEndpoint>, EndpointCandidate>(dnsWindow)
    // IP literals are parsed inline and skip the DNS window. If a literal fails to parse, it is
    // recorded as a DNS failure right away.
    for (candidate in candidates) {
      // An interrupt stops this loop early. Candidates never classified are never completed, so
      // completed stays below size.
      if (Thread.currentThread().isInterrupted) break
      val host = candidate.host.trim().removePrefix("[").removeSuffix("]")
      if (isIpLiteral(host)) {
        val addresses = try {
          listOf(InetAddress.getByName(host))
        } catch (_: Exception) {
          emptyList()
        }
        if (addresses.isNotEmpty()) {
          resolved.addLast(ResolvedEndpoint(candidate, addresses))
        } else if (recordEndpoint(done, latencies, completed, onProgress, size, hostPortKey(candidate), null)) {
          dnsFailed.element++
        }
      } else {
        // Names go to the DNS queue in input order.
        unresolved.addLast(candidate)
      }
    }

    // Cleanup shared by the normal exit and the exception path. It cancels lookups, closes every
    // pending channel and the selector, and logs the counters with the given error text.
    fun finish(error: String) {
      for (future in dnsInFlight.keys) {
        if (!future.isDone) future.cancel(true)
      }
      dnsInFlight.clear()
      // Iterates over a copy because pending is changed while it is being walked.
      for ((key, connection) in pending.toList()) {
        pending.remove(key)
        closeConnection(alive, key, connection)
      }
      try { selector.close() } catch (_: Exception) {}
      val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
      // unfinished counts endpoints never recorded, for example because the deadline or an
      // interrupt stopped the scan.
      val unfinished = (size - completed.element).coerceAtLeast(0)
      val interrupted = Thread.currentThread().isInterrupted
      logNio("$size адресов, окно $window, ${elapsedMs}мс, живых ${latencies.size}; peak=${peak.element} unfinished=$unfinished startedTcp=${startedTcp.element} completed=${completed.element} dnsFailed=${dnsFailed.element} dnsWindow=$dnsWindow отмена=$interrupted ошибка=$error")
    }

    // The first DNS batch is started before the loop, so lookups overlap with the first connects.
    try {
      refillDns(unresolved, dnsInFlight, dnsWindow, deadline, dnsEcs, dnsFailed, connectNanos, scope, done, latencies, completed, onProgress, size)
      // Each pass collects finished DNS results, expires slow connects, refills DNS, opens new
      // connects up to the window, and then waits on the selector or on DNS.
      scan@ while (completed.element < size) {
        if (Thread.currentThread().isInterrupted) break
        scope?.p()
        while (true) {
          // A non-blocking drain picks up every lookup that has already finished.
          val future = dnsEcs.poll() ?: break
          onDnsResolved(dnsInFlight, resolved, dnsFailed, done, latencies, completed, onProgress, size, future)
        }
        // Соединения дольше connectMs считаются неудачными.
        val now = System.nanoTime()
        // Example with connectMs 900: a connection started 950 ms ago is closed and recorded as
        // failed. startedAt is set once per endpoint, so its remaining addresses are not tried.
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
          val entry = iterator.next()
          if (now - entry.value.startedAt < connectNanos) continue
          iterator.remove()
          closeConnection(alive, entry.key, entry.value)
          recordEndpoint(done, latencies, completed, onProgress, size, entry.value.key, null)
        }
        // Before anything new starts, the loop ends if every endpoint is done, the thread is
        // interrupted, or the time budget has run out.
        if (completed.element >= size || Thread.currentThread().isInterrupted || System.nanoTime() >= deadline) break
        refillDns(unresolved, dnsInFlight, dnsWindow, deadline, dnsEcs, dnsFailed, connectNanos, scope, done, latencies, completed, onProgress, size)
        startConnections(resolved, alive, window, deadline, done, scope, connectNanos, peak, startedKeys, startedTcp, selector, pending, latencies, completed, onProgress, size)
        if (completed.element >= size) break
        if (Thread.currentThread().isInterrupted) break
        // Ends the loop if there is nothing left to wait for. This keeps it from spinning once
        // every queue is empty.
        if (pending.isEmpty() && resolved.isEmpty() && dnsInFlight.isEmpty() && unresolved.isEmpty()) break
        val remainingMs = TimeUnit.NANOSECONDS.toMillis((deadline - System.nanoTime()).coerceAtLeast(1L))
          .coerceAtLeast(1L)
        // Waits are at most 50 ms, so the timeout sweep and the DNS drain run often.
        val waitMs = minOf(50L, minOf(remainingMs, connectMs)).coerceAtLeast(1L)
        // If no sockets are open but lookups are running, the loop blocks on DNS instead of on an
        // empty selector.
        if (pending.isEmpty() && dnsInFlight.isNotEmpty()) {
          val future = try {
            dnsEcs.poll(waitMs, TimeUnit.MILLISECONDS)
          } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            break@scan
          }
          if (future != null) {
            onDnsResolved(dnsInFlight, resolved, dnsFailed, done, latencies, completed, onProgress, size, future)
          }
          continue
        }
        // Waits until a registered connect is ready or waitMs has passed.
        selector.select(waitMs)
        scope?.p()
        if (Thread.currentThread().isInterrupted) break
        // Each selected key is removed as it is handled, so it is not handled again on the next
        // select.
        val keys = selector.selectedKeys().iterator()
        while (keys.hasNext()) {
          val key = keys.next()
          keys.remove()
          if (Thread.currentThread().isInterrupted) break
          // Keys of connections already closed by the timeout sweep are no longer in pending and
          // are skipped.
          val connection = pending[key] ?: continue
          // A key that is invalid or not connectable counts as a failed attempt. Its channel is
          // closed and the next address is tried.
          if (!key.isValid || !key.isConnectable) {
            pending.remove(key)
            closeConnection(alive, key, connection)
            connection.addressIndex++
            connectNext(done, scope, connectNanos, deadline, alive, window, peak, startedKeys, startedTcp, selector, pending, latencies, completed, onProgress, size, connection)
            continue
          }
          // failed separates a finishConnect that threw from one that returned false. After false
          // the key stays registered and the timeout sweep can still expire it.
          var failed = false
          val connected = try {
            // A null channel gives false here, not an exception.
            connection.channel?.finishConnect() == true
          } catch (_: Exception) {
            failed = true
            false
          }
          // Latency counts from the endpoint's first attempt, so a retry on a second address
          // includes the time spent on the first one.
          if (connected) {
            pending.remove(key)
            val latencyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - connection.startedAt)
            closeConnection(alive, key, connection)
            recordEndpoint(done, latencies, completed, onProgress, size, connection.key, latencyMs)
            continue
          }
          // A connect error moves on to the next resolved address of the same endpoint.
          if (failed) {
            pending.remove(key)
            closeConnection(alive, key, connection)
            connection.addressIndex++
            connectNext(done, scope, connectNanos, deadline, alive, window, peak, startedKeys, startedTcp, selector, pending, latencies, completed, onProgress, size, connection)
          }
        }
      }
    } catch (e: Throwable) {
      // Every Throwable runs finish before it is rethrown. scanTcp catches only Exception, so an
      // Error propagates past its fallback.
      finish(if (e is Exception) e.javaClass.simpleName else "")
      throw e
    }
    // Normal exit. The log line reports "нет" as the error.
    finish("нет")
    // An incomplete scoped scan is passed to scope.j.
    if (scope != null) {
      val finished = completed.element
      scope.p()
      if (finished < size) scope.j("scoped TCP scan incomplete")
    }
    return latencies
  }

  /** Снимает регистрацию и закрывает канал соединения, уменьшая счётчик живых. */
  fun closeConnection(alive: Ref.IntRef, key: SelectionKey?, connection: PendingConnection) {
    // Cancelling the key removes the registration from the selector.
    if (key != null) {
      try { key.cancel() } catch (_: Exception) {}
    }
    // The channel is nulled before it is closed, so a second call for the same connection closes
    // nothing and leaves alive alone.
    val channel = connection.channel
    connection.channel = null
    if (channel != null) {
      try { channel.close() } catch (_: Exception) {}
      // alive drops only when a channel was really open, and it never goes below zero.
      if (alive.element > 0) alive.element--
    }
  }

  /**
   * Handles one finished lookup. It either queues the addresses for connecting or records a DNS
   * failure.
   */
  fun onDnsResolved(
    dnsInFlight: LinkedHashMap<Future<ResolvedEndpoint>, EndpointCandidate>,
    resolved: ArrayDeque<ResolvedEndpoint>,
    dnsFailed: Ref.IntRef,
    done: HashSet<String>,
    latencies: HashMap<String, Long>,
    completed: Ref.IntRef,
    onProgress: (Int, Int, Int) -> Unit,
    total: Int,
    future: Future<ResolvedEndpoint>,
  ) {
    // A future not found in dnsInFlight is ignored.
    var candidate = dnsInFlight.remove(future) ?: return
    // A lookup that threw is treated the same as one that returned no addresses.
    val result = try { future.get() } catch (_: Exception) { null }
    if (result != null) {
      // A non-null candidate in the result replaces the one stored when the lookup was submitted.
      val resolvedCandidate: EndpointCandidate? = result.candidate
      if (resolvedCandidate != null) candidate = resolvedCandidate
    }
    // An empty or missing address list fails the endpoint. dnsFailed grows only the first time it
    // is recorded.
    val addresses = result?.addresses ?: emptyList()
    if (addresses.isNotEmpty()) {
      resolved.addLast(ResolvedEndpoint(candidate, addresses))
    } else if (recordEndpoint(done, latencies, completed, onProgress, total, hostPortKey(candidate), null)) {
      dnsFailed.element++
    }
  }

  /**
   * Opens connections from resolved in FIFO order. It stops when the window is full, the thread is
   * interrupted, or the deadline has passed.
   */
  fun startConnections(
    resolved: ArrayDeque<ResolvedEndpoint>,
    alive: Ref.IntRef,
    window: Int,
    deadline: Long,
    done: HashSet<String>,
    scope: k3_2?,
    connectNanos: Long,
    peak: Ref.IntRef,
    startedKeys: HashSet<String>,
    startedTcp: Ref.IntRef,
    selector: Selector,
    pending: HashMap<SelectionKey, PendingConnection>,
    latencies: HashMap<String, Long>,
    completed: Ref.IntRef,
    onProgress: (Int, Int, Int) -> Unit,
    total: Int,
  ) {
    // alive < window here is what makes the overflow check in connectNext hold.
    while (resolved.isNotEmpty() && alive.element < window &&
      !Thread.currentThread().isInterrupted && System.nanoTime() < deadline
    ) {
      val entry = resolved.removeFirst()
      val key = hostPortKey(entry.candidate)
      // An endpoint already recorded, for example a duplicate resolved twice, is discarded without
      // opening a socket.
      if (key !in done) {
        // startedAt is taken here, once per endpoint. The connect timeout and the latency of every
        // later retry count from this moment.
        connectNext(
          done, scope, connectNanos, deadline, alive, window, peak, startedKeys, startedTcp, selector,
          pending, latencies, completed, onProgress, total,
          PendingConnection(key, entry.candidate.port, entry.addresses, System.nanoTime()),
        )
      }
    }
  }

  /** Пробует следующий адрес соединения: неблокирующий connect и регистрация в selector. */
  fun connectNext(
    done: HashSet<String>,
    scope: k3_2?,
    connectNanos: Long,
    deadline: Long,
    alive: Ref.IntRef,
    window: Int,
    peak: Ref.IntRef,
    startedKeys: HashSet<String>,
    startedTcp: Ref.IntRef,
    selector: Selector,
    pending: HashMap<SelectionKey, PendingConnection>,
    latencies: HashMap<String, Long>,
    completed: Ref.IntRef,
    onProgress: (Int, Int, Int) -> Unit,
    total: Int,
    connection: PendingConnection,
  ) {
    // The loop retries only when connect throws at once. Every other path returns after one
    // attempt.
    while (true) {
      val index = connection.addressIndex
      val startedAt = connection.startedAt
      val addresses = connection.addresses
      val key = connection.key
      // When no addresses are left, the endpoint is recorded as failed once. An endpoint already
      // done is left alone.
      if (index >= addresses.size || key in done) {
        if (key !in done) {
          recordEndpoint(done, latencies, completed, onProgress, total, connection.key, null)
        }
        return
      }
      scope?.p()
      val now = System.nanoTime()
      // Retries share the endpoint's budget, so a late retry is refused and recorded as failed.
      if (now - startedAt >= connectNanos) {
        recordEndpoint(done, latencies, completed, onProgress, total, connection.key, null)
        return
      }
      // On interrupt or a passed deadline it returns without recording. The scan's final counters
      // show the endpoint as unfinished.
      if (Thread.currentThread().isInterrupted || now >= deadline) return
      // Callers reach this point only with a free slot: startConnections checks alive < window,
      // and retries come after closeConnection has freed one.
      if (alive.element >= window) throw IllegalStateException("NIO channel window overflow")
      // alive grows as soon as the channel exists, so closeConnection balances it on every failure
      // path.
      val channel = SocketChannel.open()
      val open = alive.element + 1
      alive.element = open
      if (open > peak.element) peak.element = open
      // startedTcp counts endpoints, not attempts, so a retry on a second address does not count
      // it again.
      if (startedKeys.add(key)) startedTcp.element++
      connection.channel = channel
      // The channel is made non-blocking before connect, so connect returns at once and completion
      // is reported through the selector.
      val network: Network? = try {
        // If configuring or binding throws, the channel is closed and the exception is rethrown.
        // That ends nioScan, and scanTcp falls back.
        channel.configureBlocking(false)
        // In scoped mode the channel's socket is bound to scope.g_3 as a Network, with scope.j
        // called if binding fails. boundNetwork is not used in this mode.
        if (scope != null) {
          val socket = channel.socket()
          scope.p()
          try {
            (scope.g_3 as Network).bindSocket(socket)
          } catch (_: Exception) {
            scope.j("scoped TCP bind failed")
          }
          scope.p()
          null
        } else {
          boundNetwork.get()
        }
      } catch (e: Exception) {
        closeConnection(alive, null, connection)
        throw e
      }
      // A failure to bind to boundNetwork is ignored, and the connect then uses the default route.
      if (network != null) {
        try { network.bindSocket(channel.socket()) } catch (_: Exception) {}
      }
      // An immediate failure, such as an unreachable address, closes the channel and moves on to
      // the next address without using the selector.
      val connected = try {
        channel.connect(InetSocketAddress(addresses[connection.addressIndex], connection.port))
      } catch (_: Exception) {
        closeConnection(alive, null, connection)
        connection.addressIndex++
        continue
      }
      // A non-blocking connect can finish immediately. It is then recorded at once and never
      // registered.
      if (connected) {
        val latencyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
        closeConnection(alive, null, connection)
        recordEndpoint(done, latencies, completed, onProgress, total, connection.key, latencyMs)
        return
      }
      // From here the connection waits in pending until the selector reports it or the timeout
      // sweep closes it.
      try {
        val selectionKey = channel.register(selector, SelectionKey.OP_CONNECT)
        pending[selectionKey] = connection
      } catch (e: Exception) {
        closeConnection(alive, null, connection)
        throw e
      }
      return
    }
  }

  /** Запускает DNS-задачи, пока окно [dnsWindow] не заполнено. */
  fun refillDns(
    unresolved: ArrayDeque<EndpointCandidate>,
    dnsInFlight: LinkedHashMap<Future<ResolvedEndpoint>, EndpointCandidate>,
    dnsWindow: Int,
    deadline: Long,
    dnsEcs: ExecutorCompletionService<ResolvedEndpoint>,
    dnsFailed: Ref.IntRef,
    connectNanos: Long,
    scope: k3_2?,
    done: HashSet<String>,
    latencies: HashMap<String, Long>,
    completed: Ref.IntRef,
    onProgress: (Int, Int, Int) -> Unit,
    total: Int,
  ) {
    // Lookups start in queue order until dnsWindow are in flight, the thread is interrupted, or
    // the deadline has passed.
    while (unresolved.isNotEmpty() && dnsInFlight.size < dnsWindow &&
      !Thread.currentThread().isInterrupted && System.nanoTime() < deadline
    ) {
      val candidate = unresolved.removeFirst()
      // The shared executor can reject the task. The candidate is then counted as a DNS failure
      // instead of waiting.
      val future = try {
        dnsEcs.submit(DnsResolveTask(deadline, connectNanos, candidate, scope))
      } catch (_: RejectedExecutionException) {
        if (recordEndpoint(done, latencies, completed, onProgress, total, hostPortKey(candidate), null)) {
          dnsFailed.element++
        }
        continue
      }
      // Tracking the future lets onDnsResolved map the finished future back to its candidate.
      dnsInFlight[future] = candidate
    }
  }

  /**
   * Folds a probe outcome into ProbeHealth. The probe's result is not changed.
   */
  fun updateCacheFromResult(out: ProbeOutcome, socksTimeoutMs: Int) {
    val ok = out.ok
    val code = summaryParser.find(out.detail)?.groupValues?.getOrNull(1)
    // If summaryParser finds no numeric group, latency is assumed to be the SOCKS timeout plus 750
    // ms. For example, 4500 gives 5250.
    val latency = code?.toLongOrNull() ?: (socksTimeoutMs.toLong() + 750L)
    // Details that need a reset take priority. Otherwise only a success or a timeout-style detail
    // is recorded, and only when it is slower than the timeout or looks like a timeout. For
    // example, a 300 ms success under a 4500 ms timeout is not recorded.
    if (ProbeHealth.needsReset(out.detail)) {
      try{ProbeHealth.reset(ProbeHealth.current())}catch(_:Exception){}
    } else if ((ok || ProbeHealth.isTimeoutDetail(out.detail)) &&
      (latency > socksTimeoutMs || ProbeHealth.isTimeoutDetail(out.detail))) {
      try{ProbeHealth.record(ProbeHealth.current(),latency,out.detail,ok,true)}catch(_:Exception){}
    }
  }

  /**
   * The ThreadLocal keeps the summary of the calling thread's own last probe, while the volatile
   * field holds the latest from any thread.
   */
  fun setLastSummary(value: String) {
    lastSummaryLocal.set(value)
    lastSummary = value
  }

  /** Разрешает [host] с дедлайном; IP-литералы — без похода в DNS. */
  fun resolve(host: String, deadline: Long, scope: k3_2?): Array<InetAddress> {
    // Brackets around an IPv6 literal are removed before the literal check.
    scope?.p()
    val name = host.trim().removePrefix("[").removeSuffix("]")
    // IP literals are parsed directly. They ignore the deadline and never use dnsExecutor.
    if (isIpLiteral(name)) {
      return arrayOf(InetAddress.getByName(name))
    }
    // A deadline that has already passed fails before any lookup is queued.
    val remaining = deadline - System.nanoTime()
    if (remaining <= 0L) throw SocketTimeoutException("DNS deadline")
    // When dnsExecutor's threads and bounded queue are all busy, AbortPolicy rejects the task, and
    // the rejection surfaces as a timeout.
    val future = try {
      dnsExecutor.submit(HostLookup(scope, 3, name))
    } catch (_: RejectedExecutionException) {
      throw SocketTimeoutException("DNS resolver saturated")
    }
    // Waits only as long as the deadline allows. A lookup that is late is cancelled and reported
    // as a timeout.
    try {
      return future.get(remaining, TimeUnit.NANOSECONDS)
    } catch (_: TimeoutException) {
      future.cancel(true)
      throw SocketTimeoutException("DNS deadline")
    } catch (e: InterruptedException) {
      future.cancel(true)
      Thread.currentThread().interrupt()
      throw e
    } catch (e: ExecutionException) {
      // The lookup's own Exception is rethrown as is. A non-Exception cause becomes
      // UnknownHostException for the name.
      val cause = e.cause
      if (cause is Exception) throw cause
      throw UnknownHostException(name)
    } finally {
      // The lookup is cancelled on every exit except success.
      if (!future.isDone) future.cancel(true)
    }
  }

  /**
   * Same as resolve, under another name.
   */
  fun resolveAddresses(host: String, deadlineNanos: Long, resolver: k3_2?): Array<InetAddress> = resolve(host, deadlineNanos, resolver)

  /**
   * Later probe sockets outside scoped mode are bound to this network. clearBoundNetwork undoes
   * it.
   */
  fun bindNetwork(network: Network) {
    boundNetwork.set(network)
  }

  /**
   * Returns the second-to-last part of the split target if there are at least two parts. Otherwise
   * the input is returned unchanged.
   */
  fun hostOf(target: String): String {
    val parts = target.split(*charArrayOf())
    return if (parts.size >= 2) parts[parts.size - 2] else target
  }

  /**
   * An empty queue makes this a no-op, so callers can call it after every completion without
   * checking.
   */
  fun submitNextTarget(
    queue: ArrayDeque<ProbeTarget>,
    futures: ArrayList<Future<Pair<String, ProbeOutcome>>>,
    ecs: ExecutorCompletionService<Pair<String, ProbeOutcome>>,
    timeoutMs: Int,
    socksPort: Int,
    deadline: Long,
    guard: r_2,
  ) {
    // Each call submits at most one target.
    val target = queue.poll() ?: return
    futures.add(ecs.submit(LaneProbeTask(target, timeoutMs, socksPort, deadline, guard) as Callable<Pair<String, ProbeOutcome>>))
  }

  /** Проба по всем целям (до 4 параллельно). Без [waitAll] останавливается,
   *  набрав [requiredPasses] успехов; при недоборе ждёт отстающих ещё 1.5 с. */
  fun runProbe(
    timeoutMs: Int,
    socksPort: Int,
    requiredPasses: Int,
    waitAll: Boolean = false,
  ): ProbeSummary {
    // timeoutMs is clamped to at least 1 ms and bounds the whole run, while each lane gets at most
    // 4500 ms. For example, a timeout of 8000 gives lanes of 4500 ms inside an 8000 ms deadline.
    val timeout = timeoutMs.coerceAtLeast(1)
    val laneTimeoutMs = minOf(timeout, 4500)
    val targets = probeTargets
    // One guard is shared by all lanes and released in the finally block.
    val guard = r_2(25)
    val futures = ArrayList<Future<Pair<String, ProbeOutcome>>>(targets.size)
    val outcomes = ConcurrentHashMap<String, String>()
    try {
      val ecs = ExecutorCompletionService<Pair<String, ProbeOutcome>>(scanExecutor)
      val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout.toLong())
      val queue = ArrayDeque(targets)
      // With four targets, all of them start at once, and the later submitNextTarget calls find
      // the queue empty.
      repeat(minOf(4, targets.size)) {
        submitNextTarget(queue, futures, ecs, laneTimeoutMs, socksPort, deadline, guard)
      }
      // required is clamped to 1 through the number of targets, so asking for 0 still needs one
      // pass.
      val required = requiredPasses.coerceIn(1, targets.size)
      var ok = 0
      var attempts = 0

      // Without waitAll, collection stops once required passes are reached. With waitAll it runs
      // until every target is answered or the deadline passes.
      while (attempts < targets.size && (waitAll || ok < required)) {
        val now = System.nanoTime()
        val remaining = deadline - now
        if (remaining <= 0L) break
        // Polls in 150 ms slices. An empty poll goes back to the top of the loop to check the
        // deadline again.
        val next = ecs.poll(minOf(remaining, TimeUnit.MILLISECONDS.toNanos(150)), TimeUnit.NANOSECONDS)
          ?: continue
        // attempts counts every completed lane, whether it succeeded, failed or threw.
        attempts += 1
        // After each completion the next queued target starts, which keeps the number of running
        // lanes steady.
        submitNextTarget(queue, futures, ecs, laneTimeoutMs, socksPort, deadline, guard)
        // A lane that threw leaves no outcome, and its host later gets the not-asked reason.
        val out = try { next.get() } catch (_: Exception) { null }
        if (out != null) {
          outcomes[out.first] = out.second.detail
          if (out.second.ok) {
            ok += 1
          }
          recordResult(out.second)
        }
      }
      // Results that arrive in the grace period are stored in outcomes and passed to
      // updateCacheFromResult. They never add to ok, so they cannot change whether the wave
      // passed.
      if (ok < required) {
        val graceDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1500L)
        while (true) {
          if (attempts >= targets.size) break
          if (System.nanoTime() >= graceDeadline) break
          val remaining = graceDeadline - System.nanoTime()
          if (remaining <= 0L) break
          // An empty poll ends the grace period early.
          val late = ecs.poll(remaining, TimeUnit.NANOSECONDS) ?: break
          attempts += 1
          submitNextTarget(queue, futures, ecs, laneTimeoutMs, socksPort, deadline, guard)
          val out = try {
            late.get()
          } catch (_: Exception) {
            null
          }
          if (out != null) {
            outcomes[out.first] = out.second.detail
            updateCacheFromResult(out.second, timeout)
          }
        }
      }
      // Hosts with no recorded outcome get one reason: "not waited" only when the threshold was
      // met without waitAll, and "did not make it within the timeout" otherwise.
      val notAskedReason = when {
        !waitAll && ok >= required -> "не ждали: порог $required достигнут"
        else -> "не успела за $timeout"
      }
      // putIfAbsent keeps real outcomes and fills in only the missing hosts.
      targets.forEach { t -> outcomes.putIfAbsent(t.host, notAskedReason) }
      val total = targets.size
      // The breakdown follows target order with one "host=detail" entry per target.
      val breakdown = targets.joinToString("") { t -> "${t.host}=${outcomes[t.host]}" }
      // The summary starts with ok out of total, for example "2/4", followed by the breakdown.
      val summary = "$ok/$total$breakdown"
      setLastSummary(summary)
      // runCarrierStableProbe reads ok, attempts and total from this summary to tell a complete
      // failure from a partial one.
      return ProbeSummary(ok, attempts, targets.size, required, summary)
    } catch (_: InterruptedException) {
      // On interrupt the flag is set again, and the summary reports zero passes and zero attempts.
      Thread.currentThread().interrupt()
      val summary = "проверка отменена"
      setLastSummary(summary)
      return ProbeSummary(0, 0, targets.size, requiredPasses, summary)
    } catch (e: Exception) {
      val summary = "сбой зонда: ${e::class.java.simpleName}"
      setLastSummary(summary)
      return ProbeSummary(0, 0, targets.size, requiredPasses, summary)
    } finally {
      // Runs on every exit: calls guard.f() and cancels any lane still running.
      guard.f()
      futures.forEach { future -> if (!future.isDone) future.cancel(true) }
    }
  }
}

/*
 * Runs a SOCKS5 front end that finds the app owning each connection and forwards the session to
 * one of several downstream SOCKS lane ports picked from that app's route settings. start binds
 * the listener, and each accepted client goes through handleClient. It answers the greeting, reads
 * the request, picks a lane through portForRequest (or the proxy lane on alias sockets), replays
 * the request upstream and splices both directions, or hands UDP ASSOCIATE to relayUdp. Owner
 * lookup scans /proc/net rows, asks ConnectivityManager about each row and ranks candidates with
 * pickUid. Lane ports sit in one atomic snapshot that is replaced whole, and the counters feed
 * muxDiagLine.
 */
package com.zalrotec.freeze.remote

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log
import app.vpn.VpnState
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * All state is process-wide, so only one mux session exists at a time; start calls stop before
 * binding again.
 */
object UidLaneMux {
    const val UID_LANE_HIT_MARKER = "APK-UID-LANE-HIT-V1"
    private const val TAG = "UidLaneMux"
    private const val TUN_IP = ""
    private const val TUN_IPV6_LOCAL_PREFIX = ""
    const val PORT = 10812
    /**
     * With this at 32, the 32nd lookup in a row with zero matched rows sets procBlind. A later
     * lookup that matches any row clears it again.
     */
    private const val PROC_BLIND_STREAK = 32

    /**
     * Set true only after the main bind succeeds, and false in stop or after a failed start.
     * retargetLanePorts and startPromotionAliases refuse to act while it is false.
     */
    @Volatile var isRunning = false
        private set
    /**
     * Each lookup overwrites this with its uid, chosen port and destination, so with concurrent
     * clients the last writer wins.
     */
    @Volatile var lastLookup = ""
        private set

    /**
     * Each counter is read separately, so the line can mix values taken a moment apart while
     * lookups are running.
     */
    fun muxDiagLine(): String =
        "lookups=${lookups.get()} uidHits=${uidHits.get()} ownerHits=${ownerHits.get()} uidMiss=${missCount.get()} assoc=${assocCount.get()} host=${hostCount.get()} procRows=${procRows.get()} procBlind=$procBlind last=$lastLookup [$UID_LANE_HIT_MARKER]"

    /**
     * Counts only lookups that went through the /proc scan and ended with uid <= 0; lanes chosen
     * by laneWithoutUid are not counted here.
     */
    private val missCount = AtomicInteger(0)
    /**
     * Incremented for each table scan whose uid came from ConnectivityManager, including the 8 ms
     * re-sample, so one lookup can add two.
     */
    private val ownerHits = AtomicInteger(0)

    /**
     * Incremented once per routed request on both the uid-less path and the scan path, so uidHits
     * + missCount covers only the scan-path share of it.
     */
    private val lookups = AtomicLong(0)
    private val uidHits = AtomicInteger(0)
    /**
     * Shared by UDP ASSOCIATE requests and requests with an unusable destination.
     */
    private val assocCount = AtomicInteger(0)
    /**
     * Counts destinations given as hostnames, which cannot be matched against the numeric /proc
     * rows.
     */
    private val hostCount = AtomicInteger(0)
    // /proc/net row visibility: once PROC_BLIND_STREAK lookups in a row found
    // no matching rows, later lookups stop after the first table.
    private val procRows = AtomicLong(0)   // /proc TCP rows seen (all lookups)
    private val procBlindStreak = AtomicInteger(0) // consecutive /proc-scan lookups, 0 rows
    @Volatile private var procBlind = false
    /**
     * Set by start and cleared by stop. While it is null, portForRequest returns the proxy lane,
     * connectionOwnerUid returns -1 and pickUid takes the first candidate.
     */
    @Volatile private var appCtx: Context? = null
    /**
     * Closing this in stop makes the blocked accept throw, which ends the main acceptLoop.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * Cleared first in stop, so that the exception thrown by the closing accept is read as
     * shutdown rather than retried.
     */
    private val alive = AtomicBoolean(false)
    /**
     * Each TCP client holds up to three pool threads (the handler and two splice tasks), and a UDP
     * relay adds a forwarding task, so the thread count grows with concurrent sessions.
     */
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "uid-lane-mux").apply { isDaemon = true } }
    /**
     * Guards promotionAliasServers; every read and write of that list happens inside synchronized
     * on this lock.
     */
    private val promotionAliasLock = Any()
    private val promotionAliasServers = ArrayList<ServerSocket>(2)

    /** Downstream SOCKS lane ports, one per route. */
    data class LanePorts(val proxy: Int, val direct: Int, val dnsDirect: Int, val dnsVps: Int, val warp: Int, val warpDns: Int) {
        // The order follows the constructor fields.
        fun all(): List<Int> = listOf(proxy, direct, dnsDirect, dnsVps, warp, warpDns)
        // The set is valid only if each port is in 1..65535 and no two are equal; for example,
        // proxy and warp both 10818 give 5 distinct values out of 6, so it fails.
        fun isValid(): Boolean = all().all { it in 1..65535 } && all().distinct().size == all().size
    }

    /**
     * Builds a fresh instance on each call with the fixed ports proxy 10818, direct 10814,
     * dnsDirect 10815, dnsVps 10817, warp 10813 and warpDns 10816.
     */
    private fun liveLanePorts() = LanePorts(10818, 10814, 10815, 10817, 10813, 10816)

    // Current lane ports, always swapped as a whole.
    private val downstreamPorts = java.util.concurrent.atomic.AtomicReference(liveLanePorts())

    /**
     * Callers such as lanePortForFlags and pickUid read the snapshot once and keep it, so all the
     * fields they compare come from the same set even if a retarget lands meanwhile.
     */
    internal fun currentLanePorts(): LanePorts = downstreamPorts.get()

    /**
     * Each of the six ports is probed in turn with a 180 ms TCP connect, and the first one that
     * fails rejects the whole set, so the worst case is about 1.08 s. On success the snapshot is
     * swapped in one step. Sessions already spliced keep their lane, and only new requests see the
     * new ports.
     */
    internal fun retargetLanePorts(next: LanePorts, reason: String): Boolean {
        if (!isRunning || !next.isValid()) return false
        for (port in next.all()) {
            val listening = try {
                // use closes the probe socket right away; an accepted connect is all that counts
                // as listening.
                Socket().use { it.connect(InetSocketAddress(TUN_IP, port), 180) }
                true
            } catch (_: Exception) {
                false
            }
            if (!listening) {
                Log.w(TAG, "lane retarget rejected: :$port not listening ($reason)")
                return false
            }
        }
        downstreamPorts.set(next)
        Log.i(TAG, "lane ports retargeted proxy=:${next.proxy} ($reason)")
        return true
    }

    /** Re-point the lanes back at the live lane ports. The ports were only
     *  ever overwritten in memory, so this is a pure snapshot assignment. */
    internal fun restoreLiveLanePorts(reason: String) {
        // Aliases are closed before the ports revert, so no alias accepts new clients in between.
        stopPromotionAliases("restore live lanes: $reason")
        val live = liveLanePorts()
        downstreamPorts.set(live)
        Log.i(TAG, "lane ports restored proxy=:${live.proxy} ($reason)")
    }

    /**
     * Opens the SOCKS alias port whose clients always go to the proxy lane.
     * Failed binds are retried briefly until a short deadline.
     */
    internal fun startPromotionAliases(reason: String): Boolean = synchronized(promotionAliasLock) {
        // Closing first makes a repeated call rebind instead of stacking sockets. The lock is held
        // through the whole retry loop, sleeps included, so stopPromotionAliases and
        // promotionAliasesRunning can wait up to about 450 ms.
        closePromotionAliasesLocked()
        if (!isRunning || !alive.get()) return@synchronized false
        val wanted = listOf(10818)
        // A 450 ms window with 30 ms sleeps between failed attempts allows roughly 15 tries.
        val rebindDeadline = SystemClock.elapsedRealtime() + 450L
        var lastError = "unknown"
        while (!Thread.currentThread().isInterrupted &&
            SystemClock.elapsedRealtime() <= rebindDeadline
        ) {
            // Holds only the sockets bound in this attempt, so a failure partway through closes
            // just those.
            val opened = ArrayList<ServerSocket>(wanted.size)
            try {
                for (port in wanted) {
                    val socket = ServerSocket()
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress(TUN_IP, port))
                    opened.add(socket)
                }
                // Sockets join the shared list only after every bind in wanted has succeeded, so a
                // partial set is never recorded.
                promotionAliasServers.addAll(opened)
                for (socket in opened) {
                    // With forceProxyLane true, handleClient skips the owner lookup and always
                    // uses the current proxy lane port.
                    pool.execute { acceptLoop(socket, forceProxyLane = true) }
                }
                Log.i(TAG, "promotion SOCKS aliases ${wanted.joinToString()} ($reason)")
                return@synchronized true
            } catch (e: Exception) {
                lastError = e.javaClass.simpleName
                opened.forEach { runCatching { it.close() } }
                // The deadline is checked before sleeping, so the last failure breaks out without
                // an extra 30 ms wait.
                if (SystemClock.elapsedRealtime() >= rebindDeadline) break
                try {
                    Thread.sleep(30L)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored so the caller can still see it after the loop
                    // ends.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
        Log.w(TAG, "promotion SOCKS aliases failed ($reason): $lastError")
        false
    }

    internal fun stopPromotionAliases(reason: String) {
        synchronized(promotionAliasLock) {
            if (promotionAliasServers.isNotEmpty()) {
                Log.i(TAG, "promotion SOCKS aliases stopped ($reason)")
            }
            closePromotionAliasesLocked()
        }
    }

    internal fun promotionAliasesRunning(): Boolean = synchronized(promotionAliasLock) {
        // The count of 1 matches the single entry in wanted; any closed alias socket also makes
        // this false.
        promotionAliasServers.size == 1 && promotionAliasServers.all { !it.isClosed }
    }

    private fun closePromotionAliasesLocked() {
        // runCatching keeps one failing close from skipping the rest. Callers must already hold
        // promotionAliasLock.
        promotionAliasServers.forEach { runCatching { it.close() } }
        promotionAliasServers.clear()
    }

    fun start(ctx: Context): Boolean {
        // stop closes any earlier listener and aliases before the same port is bound again, and
        // reuseAddress lets the rebind proceed while old sockets are still closing.
        stop()
        // Each session starts from the live lane ports.
        downstreamPorts.set(liveLanePorts())
        // Counters and blind state reset per session, so muxDiagLine only reports activity since
        // the last start.
        lookups.set(0); uidHits.set(0); ownerHits.set(0); missCount.set(0)
        assocCount.set(0); hostCount.set(0); procRows.set(0); procBlindStreak.set(0)
        procBlind = false
        appCtx = ctx.applicationContext
        return try {
            val ss = ServerSocket()
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(TUN_IP, PORT))
            server = ss
            // alive must be true before acceptLoop starts, or its loop condition would end it at
            // once.
            alive.set(true)
            isRunning = true
            pool.execute { acceptLoop(ss, forceProxyLane = false) }
            Log.i(TAG, "listening 127.0.0.1:$PORT [APK-DNS-DIRECT-V2/APK-NO-LOCAL-WARP-PICKER-V1/APK-ROUTE-HOTAPPLY-V1]")
            true
        } catch (e: Exception) {
            Log.w(TAG, "start failed: ${e.javaClass.simpleName}")
            isRunning = false
            false
        }
    }

    fun stop() {
        alive.set(false)
        isRunning = false
        try { server?.close() } catch (_: Exception) {}
        server = null
        // Only listeners are closed here; sessions already being spliced keep running until their
        // own sockets end.
        stopPromotionAliases("")
        // Lookups still in flight then see a null context and fall back as described at appCtx.
        appCtx = null
    }

    /**
     * Runs on its own pool thread for each listening socket and hands every accepted socket to
     * another pool task. While the mux is alive and the socket open, an exception from accept is
     * ignored and accept is tried again.
     */
    private fun acceptLoop(ss: ServerSocket, forceProxyLane: Boolean) {
        while (alive.get() && !ss.isClosed) {
            try {
                val c = ss.accept()
                pool.execute { handleClient(c, forceProxyLane) }
            } catch (e: Exception) {
                if (!alive.get() || ss.isClosed) break
            }
        }
    }

    /**
     * Does the whole SOCKS exchange for one client: greeting, request, lane choice, upstream
     * handshake, replay, reply, then relay. Any failure or early return lands in finally, which
     * closes both sockets.
     */
    private fun handleClient(client: Socket, forceProxyLane: Boolean) {
        var upstream: Socket? = null
        try {
            runCatching { client.setTcpNoDelay(true) }
            // The 20 s read timeouts bound only the handshake phase; they are cleared before
            // relaying, so idle long-lived sessions are not cut.
            client.setSoTimeout(20_000)
            val cin = client.getInputStream(); val cout = client.getOutputStream()
            if (!socksHandshake(cin, cout)) return
            val req = readSocksRequest(cin) ?: return
            // The lane is chosen before any upstream connect, so the /proc scan and package
            // lookups run while the client waits for its reply.
            val lanePort = if (forceProxyLane) currentLanePorts().proxy else portForRequest(req)
            val up = Socket()
            upstream = up
            runCatching { up.setTcpNoDelay(true) }
            up.connect(InetSocketAddress(TUN_IP, lanePort), 2_500)
            runCatching { up.setTcpNoDelay(true) }
            up.setSoTimeout(20_000)
            val uin = up.getInputStream(); val uout = up.getOutputStream()
            // The mux always speaks no-auth to the lane, whatever methods the client offered.
            if (!clientHandshake(uin, uout)) return
            // The request bytes are forwarded as re-encoded by readSocksRequest, so the lane sees
            // the same command, address and port.
            uout.write(req.raw)
            uout.flush()
            val reply = ByteArray(256)
            // One read of up to 256 bytes is taken as the lane's reply and copied to the client
            // unchanged; a result of 0 or -1 means the lane closed, and the session ends.
            val n = uin.read(reply)
            if (n <= 0) return
            cout.write(reply, 0, n)
            cout.flush()
            client.setSoTimeout(0)
            up.setSoTimeout(0)
            // Command 0x03 is SOCKS5 UDP ASSOCIATE. relayUdp opens its own control connection to
            // the same lane and returns once the client closes, after which finally closes both
            // sockets here.
            if (req.cmd == 0x03) {
                relayUdp(client, lanePort); return
            }
            // The latch needs both directions to finish. Each splice half-closes its destination
            // when its source ends, so the far side sees end of stream and the other direction can
            // finish too.
            val done = CountDownLatch(2)
            splice(cin, uout, up, done)
            splice(uin, cout, client, done)
            done.await()
        } catch (_: Exception) {
        } finally {
            silentClose(upstream)
            silentClose(client)
        }
    }

    // SOCKS5 server-side greeting from the client: read the offered methods and answer.
    private fun socksHandshake(input: InputStream, output: OutputStream): Boolean {
        val h = ByteArray(2)
        // The greeting must start with version 5; a short read means the client closed early.
        if (readFully(input, h) != 2 || h[0].toInt() != 5) return false
        // nm ranges from 0 to 255; the method bytes are read so the stream is positioned at the
        // request, but they are not inspected.
        val nm = h[1].toInt() and 0xff
        val methods = ByteArray(nm)
        if (nm > 0 && readFully(input, methods) != nm) return false
        output.write(byteArrayOf())
        output.flush()
        return true
    }

    // SOCKS5 client-side handshake with the xray lane (no-auth).
    private fun clientHandshake(input: InputStream, output: OutputStream): Boolean {
        output.write(byteArrayOf())
        output.flush()
        val r = ByteArray(2)
        // Succeeds only when the lane answers version 5 and method 0 (no authentication); anything
        // else makes the caller close both sockets.
        return readFully(input, r) == 2 && r[0].toInt() == 5 && r[1].toInt() == 0
    }

    /**
     * dstIp is null for hostname requests. raw is the full re-encoded request that handleClient
     * replays to the lane.
     */
    private data class SocksReq(val cmd: Int, val dstHost: String, val dstPort: Int, val dstIp: ByteArray?, val raw: ByteArray)

    private fun readSocksRequest(input: InputStream): SocksReq? {
        val hdr = ByteArray(4)
        /**
         * The header is version, command, reserved byte and address type; the command is not
         * checked here, and the reserved byte is copied into raw as received.
         */
        if (readFully(input, hdr) != 4 || hdr[0].toInt() != 5) return null
        val cmd = hdr[1].toInt() and 0xff
        val atyp = hdr[3].toInt() and 0xff
        val ip: ByteArray?
        val host: String
        val addrBytes: ByteArray
        when (atyp) {
            0x01 -> {
                val a = ByteArray(4); if (readFully(input, a) != 4) return null
                // hostAddress gives the textual form used in lastLookup.
                ip = a; host = InetAddress.getByAddress(a).hostAddress ?: return null
                addrBytes = a
            }
            0x04 -> {
                val a = ByteArray(16); if (readFully(input, a) != 16) return null
                ip = a; host = InetAddress.getByAddress(a).hostAddress ?: return null
                addrBytes = a
            }
            // A domain is a length byte followed by that many bytes; a zero length is rejected,
            // and the name is decoded as US-ASCII.
            0x03 -> {
                val l = ByteArray(1); if (readFully(input, l) != 1) return null
                val a = ByteArray(l[0].toInt() and 0xff)
                if (a.isEmpty() || readFully(input, a) != a.size) return null
                ip = null; host = String(a, Charsets.US_ASCII)
                addrBytes = a
            }
            else -> return null
        }
        val portBytes = ByteArray(2); if (readFully(input, portBytes) != 2) return null
        /**
         * The port is big-endian; for example, bytes 0x01 0xBB give 1 * 256 + 187 = 443.
         */
        val port = ((portBytes[0].toInt() and 0xff) shl 8) or (portBytes[1].toInt() and 0xff)
        /**
         * For domains the length byte is put back in front of the name. An IPv4 request gives 4 +
         * 4 + 2 = 10 bytes, and the domain "a.b" gives 4 + 1 + 3 + 2 = 10 bytes.
         */
        val raw = hdr + (if (atyp == 0x03) byteArrayOf(addrBytes.size.toByte()) + addrBytes else addrBytes) + portBytes
        return SocksReq(cmd, host, port, ip, raw)
    }

    /** True for destinations with nothing usable: port 0 or an all-zero IP. */
    private fun destUnusable(req: SocksReq): Boolean {
        // Port 0 counts as unusable for every address type.
        if (req.dstPort == 0) return true
        val ip = req.dstIp ?: return false // hostname: can't judge
        return ip.all { it.toInt() == 0 }
    }

    /** Destinations without an owner lookup: no ConnectivityManager lookup, no
     *  /proc scan, just the uid-less fallback lane. */
    private fun laneWithoutUid(ctx: Context, req: SocksReq, why: String): Int {
        // uid -1 makes packagesForUid return an empty list, so no package flags or helper rule
        // apply. The lane then comes from the uniform lane if there is one, or else the proxy
        // port.
        val port = lanePortForUid(ctx, -1)
        // This counts as a lookup but adds to neither uidHits nor missCount.
        lookups.incrementAndGet()
        lastLookup = "uid=n/a port=$port dest=${req.dstHost}:${req.dstPort} why=$why"
        return port
    }

    // Which lane for this connection: look up the owner uid of the connection
    // in /proc/net and route by that uid's packages.
    private fun portForRequest(req: SocksReq): Int {
        val fallback = currentLanePorts().proxy
        val ctx = appCtx ?: return fallback
        // The checks run in this order: UDP ASSOCIATE, unusable destination, hostname. Only
        // literal-IP destinations reach the /proc scan.
        if (req.cmd == 0x03) {
            assocCount.incrementAndGet()
            return laneWithoutUid(ctx, req, "udp-assoc")
        }
        if (destUnusable(req)) {
            assocCount.incrementAndGet()
            return laneWithoutUid(ctx, req, "wildcard-dest")
        }
        val ip = req.dstIp ?: run {
            hostCount.incrementAndGet()
            return laneWithoutUid(ctx, req, "host")
        }
        // DNS ports may be used over UDP too, so they also scan the udp tables.
        val dnsLike = (req.dstPort == 53 || req.dstPort == 853)
        // For example, port 443 scans tcp then tcp6, while port 53 scans all four tables.
        val tables = if (dnsLike) listOf("tcp", "tcp6", "udp", "udp6") else listOf("tcp", "tcp6")
        var uid = -1
        var rows = 0
        for (table in tables) {
            val r = uidForRemote(table, ip, req.dstPort)
            rows += r.rows
            if (r.ownerHit) ownerHits.incrementAndGet()
            // The first table that yields a positive uid wins, and the remaining tables are not
            // read.
            if (r.uid > 0) { uid = r.uid; break }
            if (procBlind) break // blind: don't probe the remaining tables
        }
        // Rows present but no uid resolved: re-sample the first table once after 8ms.
        if (uid <= 0 && rows > 0) {
            try { Thread.sleep(8) } catch (_: InterruptedException) {}
            val r = uidForRemote(tables.first(), ip, req.dstPort)
            rows += r.rows
            if (r.ownerHit) ownerHits.incrementAndGet()
            // The re-sample replaces uid even when it returns -1, and rows from both passes are
            // summed, so a row seen twice counts twice.
            uid = r.uid
        }
        // Any matched row resets the streak and clears blind mode. In blind mode only the first
        // table is read, so a row found there is what clears it.
        if (rows > 0) {
            procRows.addAndGet(rows.toLong())
            procBlindStreak.set(0)
            procBlind = false
        } else if (procBlindStreak.incrementAndGet() >= PROC_BLIND_STREAK) {
            procBlind = true
        }
        // uid may still be -1 here; lanePortForUid then falls back to the uniform lane or the
        // proxy port.
        val port = lanePortForUid(ctx, uid)
        lookups.incrementAndGet()
        if (uid > 0) uidHits.incrementAndGet() else missCount.incrementAndGet()
        lastLookup = "uid=$uid port=$port dest=${req.dstHost}:${req.dstPort} rows=$rows"
        return port
    }

    /**
     * Turns a uid into a lane port in four steps: flags from the uid's selected packages, the
     * shared-helper rule, the uniform-lane rule, then lanePortForFlags. pickUid calls this once
     * per candidate, so the selection and policy sets are read again each time.
     */
    internal fun lanePortForUid(ctx: Context, uid: Int): Int {
        // Evaluate the per-app route matrix for the selected packages of this uid.
        val selected = AntiblockVpnService.getSelectedApps(ctx)
        val dnsPackages = VpnAppRoutePolicy.dnsPackages(ctx)
        val warpPackages = VpnAppRoutePolicy.warpPackages(ctx)
        val vpsPackages = VpnAppRoutePolicy.vpsPackages(ctx)
        val uidPackages = packagesForUid(ctx, uid)
        var wantDns = false; var wantWarp = false; var wantVps = false
        // Only selected packages contribute; an unselected package listed in a policy set adds no
        // flag.
        uidPackages.forEach { pkg ->
            if (selected.contains(pkg)) {
                if (dnsPackages.contains(pkg)) wantDns = true
                if (warpPackages.contains(pkg)) wantWarp = true
                if (vpsPackages.contains(pkg)) wantVps = true
            }
        }
        // A uid made only of shared helpers or unselected packages, or one that
        // contains a shared helper, takes WARP when any really selected app uses WARP.
        val sharedHelpers = VpnAppRoutePolicy.SHARED_HELPER_PACKAGES
        // Example: a uid holding only a shared helper, while a selected non-helper app X is in
        // warpPackages, gets wantWarp. It also gets wantDns only if some such X is in dnsPackages
        // too.
        val helperOnlyUid = uidPackages.isNotEmpty() &&
            uidPackages.all { it in sharedHelpers || it !in selected }
        // This rule is skipped when the uid's own packages already asked for WARP.
        if (!wantWarp && (helperOnlyUid || uidPackages.any { it in sharedHelpers })) {
            val realSelected = selected.filter { it !in sharedHelpers }
            if (realSelected.any { it in warpPackages }) {
                wantWarp = true
                wantDns = wantDns || realSelected.any { it in warpPackages && it in dnsPackages }
            }
        }
        // Unknown uid without any flags: follow the uniform lane, if all apps share one.
        var uniform = false
        // Applies only to an unresolved uid with no flags. A known uid whose packages set no flag
        // skips this and reaches lanePortForFlags with all false, which gives the proxy port.
        if (uid <= 0 && !wantDns && !wantWarp && !wantVps) {
            when (VpnAppRoutePolicy.uniformLaneOrNull(ctx)) {
                VpnAppRoutePolicy.Lane.WARP_DNS -> { wantWarp = true; wantDns = true; uniform = true }
                VpnAppRoutePolicy.Lane.WARP -> { wantWarp = true; uniform = true }
                VpnAppRoutePolicy.Lane.PROXY_DNS -> { wantDns = true; wantVps = true; uniform = true }
                VpnAppRoutePolicy.Lane.DIRECT_DNS -> { wantDns = true; uniform = true }
                VpnAppRoutePolicy.Lane.PROXY -> { wantVps = true; uniform = true }
                else -> Unit
            }
        }
        // This value only matters for the dnsDirect branch of lanePortForFlags, which it blocks
        // when true.
        val remoteServerExit = WarpRemoteRoute.isSelected() || VpnState.proxyKind == VlessEngine.MODE_DIRECT_PROXY
        // uidUnknown is true only for an unresolved uid that got no uniform lane, which also keeps
        // it off dnsDirect.
        return lanePortForFlags(wantDns, wantWarp, wantVps, remoteServerExit, uid <= 0 && !uniform)
    }

    internal fun lanePortForFlags(
        useDns: Boolean,
        useWarp: Boolean,
        useVps: Boolean,
        remoteServerExit: Boolean,
        uidUnknown: Boolean = false,
    ): Int {
        val ports = currentLanePorts()
        // Precedence is top-down. For example, useDns alone gives dnsDirect, but useDns with
        // remoteServerExit true falls through to the proxy port, and so do useVps alone and no
        // flags at all.
        return when {
            useWarp && useDns -> ports.warpDns
            useWarp            -> ports.warp
            useDns && useVps  -> ports.dnsVps
            useDns && !remoteServerExit && !uidUnknown -> ports.dnsDirect
            else                -> ports.proxy
        }
    }

    // Installed packages sharing the given uid (empty when unknown or our own).
    private fun packagesForUid(ctx: Context, uid: Int): List<String> {
        // Unresolved uids and this process's own uid give an empty list; for example, uid -1 never
        // reaches PackageManager.
        if (uid <= 0 || uid == android.os.Process.myUid()) return emptyList()
        return try {
            // getPackagesForUid may return null, and orEmpty turns that into an empty list.
            ctx.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * rows counts matched rows carrying a foreign uid from either source. ownerHit is true when
     * the chosen uid came from the ConnectivityManager lists.
     */
    private data class OwnerLookup(val uid: Int, val rows: Int, val ownerHit: Boolean)
    private val LOOKUP_NONE = OwnerLookup(-1, 0, false)

    // Owner uid of a connection to ip:port, from the rows of /proc/net/<table>;
    // the connection owner from ConnectivityManager wins over the table's uid column.
    private fun uidForRemote(table: String, ip: ByteArray, port: Int): OwnerLookup {
        if (ip.size != 4 && ip.size != 16) return LOOKUP_NONE
        val remoteHex = remoteHexFor(ip, port, table)
        /**
         * Without a remote key there is nothing to match, so no file is opened.
         */
        if (remoteHex.isEmpty()) return LOOKUP_NONE
        val remoteSa = InetSocketAddress(InetAddress.getByAddress(ip), port)
        /**
         * The protocol for the owner query follows the table family: udp tables ask about UDP, all
         * others about TCP.
         */
        val proto = if (table.startsWith("udp")) OsConstants.IPPROTO_UDP else OsConstants.IPPROTO_TCP
        val tunPrefix = tunLocalPrefixFor(table)
        return try {
            // Any I/O or parse exception returns LOOKUP_NONE and drops whatever candidates were
            // already collected.
            File("/proc/net/$table").bufferedReader().useLines { seq ->
                // Collect candidates; prefer owner uids whose local address is on
                // the tun, then any owner uid, then tun-bound /proc uids, then any.
                var rows = 0
                val ownerHinted = ArrayList<Int>()     // owner uid, local bound to tun
                val ownerAny = ArrayList<Int>()        // owner uid, any local
                val procTun = ArrayList<Int>()         // /proc uid, local bound to tun
                val procAny = ArrayList<Int>()         // /proc uid, any local
                // drop(1) skips the column header line.
                for (line in seq.drop(1)) { // skip header
                    val f = line.trim().split(Regex(""))
                    // Rows need at least eight fields. Field 1 is the local address, field 2 the
                    // remote address compared case-insensitively with remoteHex, and field 7 the
                    // uid.
                    if (f.size <= 7 || !f[2].equals(remoteHex, ignoreCase = true)) continue
                    // A non-numeric uid becomes 0 and is treated as no uid.
                    val procUid = f[7].toIntOrNull() ?: 0
                    val localIsTun = f[1].startsWith(tunPrefix, ignoreCase = true)
                    val localSa = parseProcAddr(f[1])
                    // The owner query is made once per matching row, so busy destinations cost one
                    // system-service call each.
                    val ownerUid = if (localSa != null) connectionOwnerUid(proto, localSa, remoteSa) else -1
                    // This process's own uid is left out of both candidate sources.
                    if (ownerUid > 0 && ownerUid != Process.myUid()) {
                        if (localIsTun) ownerHinted.add(ownerUid) else ownerAny.add(ownerUid)
                    }
                    if (procUid > 0 && procUid != Process.myUid()) {
                        if (localIsTun) procTun.add(procUid) else procAny.add(procUid)
                        // A row counts once, even when both its /proc uid and its owner uid are
                        // usable.
                        rows++
                    } else if (ownerUid > 0 && ownerUid != Process.myUid()) {
                        rows++ // only connectionOwnerUid knows this conn; still counts as a row
                    }
                }
                // pickUid ranks only inside the first non-empty list. For example, ownerAny [1001]
                // beats procTun [1002] whatever lanes they map to.
                val uid = when {
                    ownerHinted.isNotEmpty() -> pickUid(ownerHinted)
                    ownerAny.isNotEmpty()    -> pickUid(ownerAny)
                    procTun.isNotEmpty()     -> pickUid(procTun)
                    else                     -> pickUid(procAny)
                }
                // Because the owner lists are tried first, a non-empty owner list means the chosen
                // uid came from it.
                OwnerLookup(uid, rows, uid > 0 && (ownerHinted.isNotEmpty() || ownerAny.isNotEmpty()))
            }
        } catch (_: Exception) { LOOKUP_NONE }
    }

    // Parse a /proc/net/{tcp,udp}{,6} address field: hex IP and hex port.
    private fun parseProcAddr(hex: String): InetSocketAddress? {
        val parts = hex.split(*charArrayOf())
        // Exactly two parts are expected, address and port; the port is hex, so "01BB" gives 443.
        if (parts.size != 2) return null
        val port = parts[1].toIntOrNull(16) ?: return null
        return try {
            // 8 hex digits mean IPv4 and 32 mean IPv6; any other length gives null.
            val ip = when (parts[0].length) {
                8  -> leDwordToBytes(parts[0])
                32 -> ipv6FromProcHex(parts[0])
                else -> return null
            }
            InetSocketAddress(InetAddress.getByAddress(ip), port)
        } catch (_: Exception) { null }
    }

    // Local-address prefix that marks tun-bound rows in the given table.
    private fun tunLocalPrefixFor(table: String) = if (table.endsWith("6")) TUN_IPV6_LOCAL_PREFIX else TUN_IP

    /**
     * Builds the key matched against the remote-address field. Both IPv4 branches pass the address
     * bytes last byte first, followed by the port hex; IPv6 goes through ipv6ToProcHex and a
     * colon.
     */
    private fun remoteHexFor(ip: ByteArray, port: Int, table: String): String {
        val pHex = String.format("", port)
        return when {
            ip.size == 4 && !table.endsWith("6") -> // LE dword
                String.format("", ip[3].toInt() and 0xff, ip[2].toInt() and 0xff, ip[1].toInt() and 0xff, ip[0].toInt() and 0xff, pHex)
            ip.size == 4 && table.endsWith("6") ->
                String.format("", ip[3].toInt() and 0xff, ip[2].toInt() and 0xff, ip[1].toInt() and 0xff, ip[0].toInt() and 0xff, pHex)
            ip.size == 16 -> ipv6ToProcHex(ip) + ":" + pHex
            else -> ""
        }
    }

    /**
     * Reverses the four hex byte pairs; for example, "0100007F" gives 7F 00 00 01, which is
     * 127.0.0.1. The input must be exactly 8 characters.
     */
    private fun leDwordToBytes(hex8: String): ByteArray {
        val b0 = hex8.substring(6, 8).toInt(16).toByte()
        val b1 = hex8.substring(4, 6).toInt(16).toByte()
        val b2 = hex8.substring(2, 4).toInt(16).toByte()
        val b3 = hex8.substring(0, 2).toInt(16).toByte()
        return byteArrayOf(b0, b1, b2, b3)
    }

    /**
     * Reads four 8-digit words and byte-reverses each on its own; for example, the word "B80D0120"
     * becomes 20 01 0D B8.
     */
    private fun ipv6FromProcHex(hex32: String): ByteArray {
        val out = ByteArray(16); var o = 0
        var i = 0
        while (i < 32) {
            val word = hex32.substring(i, i + 8)
            val le = leDwordToBytes(word)
            System.arraycopy(le, 0, out, o, 4); o += 4; i += 8
        }
        return out
    }

    /**
     * Passes each 4-byte group in reverse order, which mirrors ipv6FromProcHex.
     */
    private fun ipv6ToProcHex(ip: ByteArray): String {
        val sb = StringBuilder(32)
        var i = 0
        while (i < 16) {
            sb.append(String.format("",
                ip[i + 3].toInt() and 0xff, ip[i + 2].toInt() and 0xff,
                ip[i + 1].toInt() and 0xff, ip[i].toInt() and 0xff))
            i += 4
        }
        return sb.toString()
    }

    // ConnectivityManager.getConnectionOwnerUid(proto, local, remote) — SDK 29+.
    private fun connectionOwnerUid(proto: Int, local: InetSocketAddress, remote: InetSocketAddress): Int {
        // getConnectionOwnerUid needs API 29; below it, lookups rely only on the /proc uid column.
        if (Build.VERSION.SDK_INT < 29) return -1
        return try {
            val ctx = appCtx ?: return -1
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return -1
            val uid = cm.getConnectionOwnerUid(proto, local, remote)
            // Non-positive results are mapped to -1, so callers treat them as unknown.
            if (uid > 0) uid else -1
        } catch (_: Exception) { -1 }
    }

    // SOCKS5-UDP relay for one ASSOCIATE: datagrams received on a local UDP
    // socket are forwarded to the lane's UDP port. Lifetime is tied to the
    // client's SOCKS TCP control connection.
    private fun relayUdp(client: Socket, lanePort: Int) {
        var control: Socket? = null
        var localUdp: DatagramSocket? = null
        try {
            val c = Socket()
            control = c
            runCatching { c.setTcpNoDelay(true) }
            // A separate control connection with its own no-auth handshake asks the lane for a UDP
            // relay port.
            c.connect(InetSocketAddress(TUN_IP, lanePort), 2_500)
            runCatching { c.setTcpNoDelay(true) }
            val cin = c.getInputStream(); val cout = c.getOutputStream()
            if (!clientHandshake(cin, cout)) return
            // The reply carries the lane's UDP port.
            cout.write(byteArrayOf())
            cout.flush()
            val reply = ByteArray(32)
            val rn = cin.read(reply)
            // At least 10 bytes with reply code 0 are needed. Bytes 8 and 9 are read as a
            // big-endian port, which is where BND.PORT sits after an IPv4 bound address; for
            // example, 0x1F 0x90 gives 8080.
            if (rn < 10 || reply[1].toInt() != 0) return
            val bport = ((reply[8].toInt() and 0xff) shl 8) or (reply[9].toInt() and 0xff)
            // The lane address combines TUN_IP with the reported port; the bound address in the
            // reply is not used.
            val lane = InetSocketAddress(TUN_IP, bport)
            val b = DatagramSocket()
            localUdp = b
            val stop = AtomicBoolean(false)
            // local → lane
            pool.execute {
                val buf = ByteArray(2048)
                // Exceptions are swallowed so the loop checks stop again; closing localUdp in
                // finally makes a blocked receive throw.
                while (!stop.get()) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size); b.receive(pkt)
                        val out = DatagramSocket()
                        try { out.send(DatagramPacket(pkt.data, pkt.length, lane)) } finally { out.close() }
                    } catch (_: Exception) {}
                }
            }
            // Hold control open until the client closes it.
            try { client.getInputStream().read() } catch (_: Exception) {}
            stop.set(true)
        } catch (_: Exception) {
        } finally {
            silentClose(control)
            try { localUdp?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Ranks warpDns 4, warp 3, dnsVps 2, dnsDirect 1 and anything else 0. For example, [1001
     * mapped to proxy, 1002 mapped to warp] gives 1002. Strict > keeps the earlier uid on a tie,
     * and without a context the first uid is returned.
     */
    private fun pickUid(found: List<Int>): Int {
        if (found.isEmpty()) return -1
        val ctx = appCtx ?: return found.first()
        // The uid whose lane ranks highest wins; ties keep the earlier uid.
        val ports = currentLanePorts()
        // A starting rank of -1 ensures the first uid is always taken before any comparison.
        var best = found.first(); var bestRank = -1
        for (uid in found) {
            val rank = when (lanePortForUid(ctx, uid)) {
                ports.warpDns -> 4
                ports.warp -> 3
                ports.dnsVps -> 2
                ports.dnsDirect -> 1
                else -> 0
            }
            if (rank > bestRank) { bestRank = rank; best = uid }
        }
        return best
    }

    /**
     * copyTo runs until end of stream or an error. finally then flushes, half-closes the
     * destination and counts down exactly once, so the latch in handleClient always drains.
     */
    private fun splice(input: InputStream, output: OutputStream, dst: Socket, done: CountDownLatch) {
        pool.execute {
            try {
                // Once the source ends, flush and half-close the destination.
                input.copyTo(output)
            } catch (_: Exception) {
            } finally {
                try { output.flush() } catch (_: Exception) {}
                try { dst.shutdownOutput() } catch (_: Exception) {}
                done.countDown()
            }
        }
    }

    /**
     * Returns the number of bytes read; a short count means end of stream, and callers compare it
     * with the buffer size. An empty buffer returns 0 without reading.
     */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n <= 0) return off
            off += n
        }
        return off
    }

    /**
     * Null-safe, and any close exception is ignored.
     */
    private fun silentClose(c: Closeable?) { try { c?.close() } catch (_: Exception) {} }
}

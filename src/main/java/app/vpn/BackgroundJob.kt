/*
 * Runs one of several background tasks on a Context and picks the task from the integer `kind`:
 * appearance and widget refresh, a widget update, a VPN scheme switch, an endpoint probe over the
 * physical network, a web proxy sync, a network-state key, an app update check, reapplying the
 * outbound route, or a network snapshot. The branches share state through singletons such as
 * VpnState, AuthHelper, UpdateChecker and WebProxyManager, and mostly read or write those rather
 * than passing data between each other. The scheme-switch and proxy-sync tasks always clear their
 * in-flight flag in `finally`, so a caller that sets the flag before scheduling can schedule again
 * once the task ends. The update check tries the configured site mirrors first and falls back to
 * `checkRemote` when the site is marked dead or its check ends in an error.
 */
package app.vpn

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.DnsResolver
import android.net.InetAddresses
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import android.util.Log
import dns.DnsLookup
import executor.ConsumerAdapter
import kotlin.jvm.internal.Lambda
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/** Runs one background task on [app]; [kind] selects which one. */
class BackgroundJob(val app: Context, val kind: Int) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * The last expression of each branch is the task's result: a list of probe lines for 3, a key
     * string for 5, the merged UpdateResult for 6, whatever the route call returns for 7, and a
     * WarmNetworkState for every kind not listed, including negative ones.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            RouteManager.applyPersistedAppearance(app)
            RouteManager.refreshWidgetsNow(app)
            Unit
        }
        1 -> {
            try {
                val manager = AppWidgetManager.getInstance(app)
                // Collects the ids of every placed TunnelWidgetProvider instance; exceptions are
                // logged instead of thrown, so a widget failure still ends the task with Unit.
                val ids = manager.getAppWidgetIds(ComponentName(app, TunnelWidgetProvider::class.java))
                RouteManager.updateWidgets(app, manager, ids)
            } catch (e: Exception) {
                RouteManager.logWidgetError(e)
            }
            Unit
        }
        2 -> {
            // The applied scheme is captured before anything changes, so every failure path below
            // can put it back with `applyVpnScheme(app, oldScheme)`.
            val oldScheme = AuthHelper.appliedVpnScheme
            val nextScheme = AuthHelper.vpnScheme
            try {
                val cachedScheme = AuthHelper.cachedVpnScheme
                // A fresh link is fetched only when the cached scheme differs from the requested
                // one; a null or blank response, or a cache that still differs afterwards, rolls
                // back and ends the task early.
                if (cachedScheme != nextScheme) {
                    val response = AuthHelper.refreshVlessLink(app, null)
                    // the refresh may update the cached scheme, so it is read again
                    if (response == null || response.isBlank() || AuthHelper.cachedVpnScheme != nextScheme) {
                        AuthHelper.applyVpnScheme(app, oldScheme)
                        Log.w("AuthHelper", "Remote scheme $nextScheme pending: full payload unavailable")
                        // This returns from `invoke`, but the `finally` below still runs and
                        // clears `autoRouteInFlight`.
                        return Unit
                    }
                }
                val prefs = app.getSharedPreferences("apk_auto_route_v1", Context.MODE_PRIVATE)
                val mode = prefs.getString("mode_v1", null)
                RouteMode.values().firstOrNull { it.persisted == mode }
                // `switchScheme` reports whether the running tunnel switched; on false the applied
                // scheme stays at the old value while the requested one is kept, which the log
                // text reports as retried on a later heartbeat.
                val applied = RemoteSchemeTransition.switchScheme(app, oldScheme, nextScheme)
                if (!applied) {
                    AuthHelper.applyVpnScheme(app, oldScheme)
                    Log.w("AuthHelper", "Remote scheme $nextScheme cached, but running tunnel restart failed; retry next heartbeat")
                } else {
                    AuthHelper.applyVpnScheme(app, nextScheme)
                }
            } catch (e: Exception) {
                // Any exception, including one thrown from `refreshVlessLink` or `switchScheme`,
                // leaves the old scheme applied.
                AuthHelper.applyVpnScheme(app, oldScheme)
                Log.e("AuthHelper", "Remote scheme apply failed", e)
            } finally {
                // Runs on every exit path, including the early return above, so the flag never
                // stays set after this task.
                AuthHelper.autoRouteInFlight.set(false)
            }
            Unit
        }
        3 -> {
            val context = app.applicationContext
            val lines = mutableListOf("TV probe [APK-TV-PHYSICAL-TLS-V1]: own process excluded from VPN; SOCKS does not prove TUN/application traffic.")
            // The route generation is read up front and compared after the probe, which marks
            // results that a route change during the probe may have made stale.
            val generation = VpnState.routeGeneration.get()
            if (!VpnState.engineRunning) {
                lines + "Endpoint: SKIP (engine stopped)"
            } else {
                // Uses the stable successful config when one exists and the active profile
                // otherwise.
                val profile = if (VpnState.hasStableConfig()) VpnState.stableSuccessfulConfig() else if (VpnState.hasStableConfig()) "" else VpnState.activeProfile
                val endpoint = if (profile != null) VpnState.parseEndpoint(profile) else null
                if (endpoint == null) {
                    lines + "Endpoint: SKIP (current runtime profile unavailable)"
                } else {
                    // The probe runs only on the bound physical network; with none, it skips
                    // rather than falling back to the default network, which may be the tunnel.
                    val bound = DiagnosticReport.getBoundNetwork(context)
                    if (bound == null) {
                        lines + "Endpoint: SKIP (physical network unavailable; no default fallback)"
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        lines + "Endpoint: SKIP (bounded network DNS requires Android 10+)"
                    } else {
                        val signal = CancellationSignal()
                        val done = CountDownLatch(1)
                        val addresses = AtomicReference<List<InetAddress>>(emptyList())
                        // The status starts as "TIMEOUT", so if the callback never counts down
                        // `done` within 3 seconds, the line reads "Endpoint DNS: TIMEOUT
                        // addresses=0 (3001ms)" or similar.
                        val dnsStatus = AtomicReference<Any?>("TIMEOUT")
                        val dnsStarted = SystemClock.elapsedRealtime()
                        try {
                            // A numeric host skips DNS entirely and reports status "numeric" with
                            // exactly one address.
                            if (InetAddresses.isNumericAddress(endpoint.host)) {
                                addresses.set(listOf(InetAddresses.parseNumericAddress(endpoint.host)))
                                dnsStatus.set("numeric")
                            } else {
                                // The callback is given `addresses`, `dnsStatus` and `done`; on a
                                // 3-second timeout the query is cancelled through `signal`.
                                DnsLookup.resolve(DnsResolver.getInstance(), bound, endpoint.host, ConsumerAdapter(2), signal, DnsAnswerCallback2(addresses, dnsStatus, done, 1))
                                if (!done.await(3, TimeUnit.SECONDS)) signal.cancel()
                            }
                        } catch (e: Exception) {
                            signal.cancel()
                            // A DNS exception ends the probe here, returning the lines gathered so
                            // far plus the failure and its elapsed milliseconds.
                            return lines + "Endpoint DNS: FAIL ${e.javaClass.simpleName} (${SystemClock.elapsedRealtime() - dnsStarted}ms)"
                        }
                        lines += "Endpoint DNS: ${dnsStatus.get()} addresses=${addresses.get().size} (${SystemClock.elapsedRealtime() - dnsStarted}ms)"
                        // With no address, the TCP and TLS steps are skipped and the list is
                        // returned at once.
                        val first = addresses.get().firstOrNull() ?: return lines + "Endpoint TCP/TLS: SKIP (no resolved address)"
                        val tcpStarted = SystemClock.elapsedRealtime()
                        // `stage` is switched to "TLS" before the TLS step, so the catch below
                        // labels the failure with the step that threw.
                        var stage = "TCP"
                        var plain: Socket? = null
                        try {
                            // The socket comes from the bound network's factory, so the connection
                            // uses the physical network and not the process default.
                            plain = bound.socketFactory.createSocket()
                            // Only the first resolved address is tried, with a 3000 ms connect
                            // timeout.
                            plain.connect(InetSocketAddress(first, endpoint.port), 3000)
                            lines += "Endpoint TCP: OK (${SystemClock.elapsedRealtime() - tcpStarted}ms), first DNS address only"
                            // Security values other than "tls", in any letter case, stop after
                            // TCP; the skip text says an ordinary TLS handshake would not test
                            // these profiles.
                            if (!endpoint.security.equals("tls", ignoreCase = true)) {
                                lines += "Endpoint TLS: SKIP (profile uses non-TLS or REALITY; ordinary TLS is not an auth test)"
                            } else {
                                stage = "TLS"
                                // The `publicKey` field is used as the server name when non-blank;
                                // otherwise the endpoint host is used.
                                val serverName = endpoint.publicKey.ifBlank { endpoint.host }
                                val tlsStarted = SystemClock.elapsedRealtime()
                                // Layers TLS over the already connected socket; autoClose is true,
                                // so closing `tls` also closes `plain`.
                                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, serverName, endpoint.port, true) as SSLSocket
                                tls.use { socket ->
                                    val parameters = socket.sslParameters
                                    // The "HTTPS" identification algorithm makes the handshake
                                    // check the certificate against `serverName`; SNI is set only
                                    // for non-numeric names.
                                    parameters.endpointIdentificationAlgorithm = "HTTPS"
                                    if (!InetAddresses.isNumericAddress(serverName)) parameters.serverNames = listOf(SNIHostName(serverName))
                                    socket.sslParameters = parameters
                                    // A 4000 ms read timeout bounds how long the handshake can
                                    // wait for the server.
                                    socket.soTimeout = 4000
                                    socket.startHandshake()
                                    lines += "Endpoint TLS: OK certificate+hostname verified (${SystemClock.elapsedRealtime() - tlsStarted}ms); not VLESS authentication"
                                }
                            }
                        } catch (e: Exception) {
                            // Elapsed time counts from `tcpStarted`, so a TLS failure's
                            // milliseconds include the TCP connect, e.g. "Endpoint TLS: FAIL
                            // SSLHandshakeException (812ms)".
                            lines += "Endpoint $stage: FAIL ${e.javaClass.simpleName} (${SystemClock.elapsedRealtime() - tcpStarted}ms)"
                        } finally {
                            // The plain socket is closed whatever happened, and errors from
                            // closing are ignored.
                            try {
                                plain?.close()
                            } catch (t: Throwable) {
                            }
                        }
                        val generationChanged = generation != VpnState.routeGeneration.get()
                        if (generationChanged) lines += "Endpoint: route changed during probe; result may be stale"
                        lines
                    }
                }
            }
        }
        4 -> {
            try {
                val applicationContext = app.applicationContext
                // Exceptions from the sync are swallowed; `syncRunning` is cleared in `finally`
                // either way.
                WebProxyManager.syncRemoteConfig(applicationContext)
            } catch (e: Exception) {
            } finally {
                WebProxyManager.syncRunning.set(false)
            }
            Unit
        }
        5 -> {
            // Builds a key from package name, network handle, validation flag, route generation
            // and engine state joined by "/", e.g. "<package>/432/true/7/false"; a missing network
            // prints "null" for the handle.
            val network = AntiblockUtils.getNetworkState(app)
            val context = app.packageName
            val network3 = network.network?.networkHandle
            val validated = network.validated
            val generation = VpnState.routeGeneration.get()
            val engineRunning = VpnState.engineRunning
            "$context/$network3/$validated/$generation/$engineRunning"
        }
        6 -> {
            // These zeros become the installed version and update time when the package info
            // lookup throws.
            var latestVersion = 0L
            var latestTime = 0L
            val prefs: SharedPreferences = app.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
            val installed = try {
                val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                // `longVersionCode` exists from API 28; older devices use the int `versionCode`.
                val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
                Pair(version, pi.lastUpdateTime)
            } catch (e: Exception) {
                Pair(latestVersion, latestTime)
            }
            val installedVersion = installed.first
            val installedUpdate = installed.second
            val storedVersion = prefs.getLong("app_version", 0L)
            val storedUpdate = prefs.getLong("app_update_time", 0L)
            // A new version or install time, e.g. 41 changing to 42, clears all stored update
            // state before writing the new pair, so cached check results never outlive the build
            // they were made for.
            if (installedVersion != storedVersion || installedUpdate != storedUpdate) {
                prefs.edit().clear()
                    .putLong("app_version", installedVersion)
                    .putLong("app_update_time", installedUpdate)
                    .apply()
            }
            val lastCheckMs = prefs.getLong("last_check", 0L)
            val now = System.currentTimeMillis()
            val siteConfigured = UpdateChecker.SITE_URL.isNotEmpty()
            // The dead-until mark is read only when a site URL is configured; otherwise it stays 0
            // and the site branch is never taken.
            val siteDeadUntil = if (siteConfigured) prefs.getLong("site_dead_until_ms", 0L) else 0L
            // While the site is marked dead, the mirror probe is skipped and the reserve check
            // runs directly.
            val result: UpdateResult = if (siteConfigured && siteDeadUntil > 0L && System.currentTimeMillis() < siteDeadUntil) {
                val minsLeft = try {
                    // Integer division gives whole minutes left: 150000 ms gives 2; a deadline
                    // that passed between reads is clamped to 0.
                    val m = (prefs.getLong("site_dead_until_ms", 0L) - System.currentTimeMillis()) / 60000L
                    "сайт мёртв ещё ${if (m < 0) 0 else m}м (резерв Я.Диск)"
                } catch (e: Exception) { "сайт мёртв" }
                UpdateChecker.logUpdate("site dead → $minsLeft; сразу Я.Диск")
                UpdateChecker.checkRemote(app, prefs, installedVersion, installedUpdate, now)
            } else if (siteConfigured) {
                var siteResult = try {
                    // The route hint is cleared before probing and set again only by a successful
                    // check on an unchanged network.
                    UpdateChecker.routeSelector = null
                    // One 4-second deadline is shared by every mirror attempt and by the manifest
                    // fetch below.
                    val deadline = SystemClock.elapsedRealtime() + 4000L
                    val mirrors = UpdateChecker.buildMirrorList(app)
                    if (mirrors.isEmpty()) {
                        UpdateResult(6, 0, null, "UPDATE_URL empty", false)
                    } else {
                        // With a SOCKS proxy the bypass mode (true) is tried before direct
                        // (false); the outer loop is the mode, so two mirrors give m1/true,
                        // m2/true, m1/false, m2/false.
                        val order = when {
                            UpdateChecker.socksProxy() != null -> listOf(true, false)
                            else -> listOf(false)
                        }
                        var resolved: Triple<String, Boolean, HttpURLConnection>? = null
                        var resolvedNetwork: Scope? = null
                        var firstRequestAccepted = false
                        var status: String? = null
                        var link = mirrors.last()
                        outer@ for (b in order) {
                            for (m in mirrors) {
                                link = m
                                var candidate: HttpURLConnection? = null
                                var candidateNetwork: Scope? = null
                                try {
                                    // The network state is captured before each request so it can
                                    // be compared with the state after a successful check.
                                    candidateNetwork = UpdateChecker.captureNetworkState(app)
                                    candidate = UpdateChecker.openFollowingRedirects(m, 3000, 3000, deadline, b, b, 8)
                                    var code = candidate.responseCode
                                    // For 405 or 501 the same URL is reopened with a different
                                    // last argument, and a mirror accepted this way never stores a
                                    // route hint.
                                    if (code != 405 && code != 501) {
                                        firstRequestAccepted = true
                                    } else {
                                        // 405/501: reopen the same URL in the alternate request mode
                                        candidate.disconnect()
                                        candidate = UpdateChecker.openFollowingRedirects(m, 3000, 3000, deadline, b, b, 24)
                                        code = candidate.responseCode
                                        firstRequestAccepted = false
                                    }
                                    // A 200 keeps the connection open for reading headers and
                                    // leaves both loops; any other code is kept as `status` and
                                    // the connection is closed.
                                    if (code == 200) {
                                        val vía = if (b) "через обход" else "напрямую"
                                        UpdateChecker.logUpdate("проверка: ${UpdateChecker.hostPathOf(m)} ($vía) -> HTTP 200")
                                        resolved = Triple(m, b, candidate)
                                        resolvedNetwork = candidateNetwork
                                        break@outer
                                    }
                                    status = "HTTP $code"
                                    try {
                                        candidate.disconnect()
                                    } catch (e: Exception) {
                                    }
                                } catch (e: Exception) {
                                    // The message can be null, so a run where every mirror fails
                                    // without one reports "unreachable".
                                    status = e.message
                                    val vía = if (b) "через обход" else "напрямую"
                                    UpdateChecker.logUpdate("проверка: ${UpdateChecker.hostPathOf(m)} ($vía) ПРОВАЛ: ${e.javaClass.simpleName}")
                                    try {
                                        candidate?.disconnect()
                                    } catch (e2: Exception) {
                                    }
                                }
                            }
                        }
                        if (resolved == null) {
                            Log.e("UpdateChecker", "site unreachable ($link): $status")
                            UpdateResult(6, 0, null, status ?: "unreachable", false)
                        } else {
                            val conn: HttpURLConnection = resolved.third
                            try {
                                // The winning URL sets the API authority, and the site is marked
                                // up before its headers are checked.
                                AuthHelper.updateApiAuthorityFromUrl(resolved.first)
                                UpdateChecker.markSiteUp(prefs)
                                val lastMod = conn.lastModified
                                val length = UpdateChecker.contentLength(conn)
                                // `lastModified` is 0 when the header is missing; that error
                                // result then sends the check to the reserve at the end of this
                                // branch.
                                if (lastMod <= 0) {
                                    Log.e("UpdateChecker", "site: нет Last-Modified — /tv отдаёт не файл?")
                                    UpdateResult(6, 0, null, "Нет Last-Modified", false)
                                } else {
                                    val downloadUrl = resolved.first
                                    // remember the working route only if the network did not change during the check
                                    if (firstRequestAccepted) {
                                        val after = UpdateChecker.captureNetworkState(app)
                                        if (resolvedNetwork != null && resolvedNetwork == after && after.networkHandle != null && after.defaultNetworkHandle != null) {
                                            UpdateChecker.routeSelector = Hint(Attempt(downloadUrl, resolved.second), SystemClock.elapsedRealtime(), after)
                                        }
                                    }
                                    prefs.edit().putString("last_ok_download_url", downloadUrl).apply()
                                    prefs.edit().putLong("last_ok_meta_at", System.currentTimeMillis()).apply()
                                    val date = lastMod.toString()
                                    // The manifest is fetched only if time remains before the
                                    // shared deadline, in the same mode that reached the mirror.
                                    val manifest = if (SystemClock.elapsedRealtime() < deadline) UpdateChecker.fetchManifest(downloadUrl, app.packageName, length, lastMod, deadline, resolved.second) else null
                                    UpdateChecker.storeRemoteMetadata(app, prefs, date, length, manifest)
                                    val known = prefs.getString("known_modified", "") ?: ""
                                    val dismissed = prefs.getString("dismissed_date", "") ?: ""
                                    val stNow = System.currentTimeMillis()
                                    // An empty `known_modified` means no baseline yet; it is
                                    // written only when `remote_newer` is false, since `putString`
                                    // with null removes the key.
                                    if (known.isEmpty()) {
                                        prefs.edit()
                                            .putLong("last_check", stNow)
                                            .putString("known_modified", if (prefs.getBoolean("remote_newer", false)) null else date)
                                            .putString("remote_date", date)
                                            .putLong("remote_length", length)
                                            .apply()
                                        Log.i("UpdateChecker", "site: baseline set: $date (${UpdateChecker.formatEpochDate(lastMod)}) size=$length via ${resolved.first}")
                                        // `known` still holds the empty value read before the
                                        // write, so availability is judged against no baseline.
                                        val newer = UpdateChecker.isUpdateAvailable(prefs, date, known, dismissed)
                                        val verApk = UpdateChecker.formatEpochDate(lastMod)
                                        UpdateResult(8, length, verApk, null, newer)
                                    } else {
                                        prefs.edit().putString("remote_date", date).putLong("remote_length", length).putLong("last_check", stNow).apply()
                                        val newer = UpdateChecker.isUpdateAvailable(prefs, date, known, dismissed)
                                        Log.i("UpdateChecker", "site: known=$known remote=$date size=$length via=${resolved.first} → $newer")
                                        val verApk = UpdateChecker.formatEpochDate(lastMod)
                                        UpdateResult(8, length, verApk, null, newer)
                                    }
                                }
                            } finally {
                                try {
                                    // The connection is closed whatever the outcome, and errors
                                    // from closing are ignored.
                                    conn.disconnect()
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("UpdateChecker", "checkUpdateSite: ${e.message}")
                    // Any exception in the site check becomes a code-6 result that carries the
                    // message or the exception class name.
                    UpdateResult(6, 0, null, e.message ?: e.javaClass.simpleName, false)
                }
                // Every code-6 result above carries an error text, so each one, e.g. "Нет
                // Last-Modified", leads to the reserve check instead.
                if (siteResult.error.orEmpty().isNotEmpty()) {
                    UpdateChecker.logUpdate("проверка сайта FAIL (${siteResult.error}) → Я.Диск reserve ${UpdateChecker.hostPathOf("https://disk.example/d/reserve-share")}")
                    siteResult = UpdateChecker.checkRemote(app, prefs, installedVersion, installedUpdate, now)
                }
                siteResult
            } else {
                UpdateChecker.checkRemote(app, prefs, installedVersion, installedUpdate, now)
            }
            // The chosen result is merged with cached metadata from prefs before being returned.
            UpdateChecker.mergeCachedMeta(prefs, result)
        }
        7 -> {
            val mode = app.getSharedPreferences("apk_auto_route_v1", Context.MODE_PRIVATE).getString("mode_v1", null)
            RouteMode.values().firstOrNull { it.persisted == mode }
            when (VpnState.outboundMode) {
                2 -> {
                    if (VpnState.localProxyHost.isNotEmpty() && VpnState.localProxyPort > 0) {
                        VpnState.applyLocalProxy(app, VpnState.localProxyHost, VpnState.localProxyPort, VpnState.localProxyUser, VpnState.localProxyPass, VpnState.proxyHost, VpnState.proxyAuth, 0, VpnState.localProxySetting, VpnState.activeProfile == "localproxy://selected")
                    } else {
                        VpnState.applyDefaultRoute(app)
                    }
                }
                3 -> {
                    if (VpnState.activeProfile.isNotEmpty()) {
                        VpnState.applyBridgeConfig(app, VpnState.activeProfile, VpnState.proxyHost, VpnState.proxyPort, VpnState.proxyAuth)
                    } else {
                        VpnState.applyDefaultRoute(app)
                    }
                }
                4 -> VpnState.applyProxyConfig(app, "localdns://direct", localDnsPort = VpnState.localDnsPort.get())
                else -> {
                    val uri = VpnState.pendingUri
                    if (uri != null && VpnState.activeProfile.isNotEmpty()) {
                        VpnState.applyChainConfig(app, uri, VpnState.activeProfile, VpnState.proxyHost, VpnState.proxyPort, VpnState.proxyAuth)
                    } else if (VpnState.activeProfile.isNotEmpty()) {
                        VpnState.applyProxyConfig(app, VpnState.activeProfile, VpnState.proxyHost, VpnState.proxyPort, VpnState.proxyAuth)
                    } else {
                        VpnState.applyDefaultRoute(app)
                    }
                }
            }
        }
        8 -> {
            // Uses the same mode dispatch as the branch above, except that mode 4 passes no
            // `localDnsPort`, and modes 3, 4 and the others end with Unit while mode 2 returns the
            // result of its route call.
            when (VpnState.outboundMode) {
                2 -> {
                    if (VpnState.localProxyHost.isNotEmpty() && VpnState.localProxyPort > 0) {
                        VpnState.applyLocalProxy(app, VpnState.localProxyHost, VpnState.localProxyPort, VpnState.localProxyUser, VpnState.localProxyPass, VpnState.proxyHost, VpnState.proxyAuth, 0, VpnState.localProxySetting, VpnState.activeProfile == "localproxy://selected")
                    } else {
                        VpnState.applyDefaultRoute(app)
                    }
                }
                3 -> {
                    if (VpnState.activeProfile.isNotEmpty()) {
                        VpnState.applyBridgeConfig(app, VpnState.activeProfile, VpnState.proxyHost, VpnState.proxyPort, VpnState.proxyAuth)
                    } else {
                        VpnState.applyDefaultRoute(app)
                    }
                    Unit
                }
                4 -> {
                    VpnState.applyProxyConfig(app, "localdns://direct")
                    Unit
                }
                else -> {
                    val uri = VpnState.pendingUri
                    if (uri != null && VpnState.activeProfile.isNotEmpty()) {
                        VpnState.applyChainConfig(app, uri, VpnState.activeProfile, VpnState.proxyHost, VpnState.proxyPort, VpnState.proxyAuth)
                    } else if (VpnState.activeProfile.isNotEmpty()) {
                        VpnState.applyProxyConfig(app, VpnState.activeProfile, VpnState.proxyHost, VpnState.proxyPort, VpnState.proxyAuth)
                    } else {
                        VpnState.applyDefaultRoute(app)
                    }
                    Unit
                }
            }
        }
        else -> {
            // Copies the network, transport, internet capability and validation flag from the
            // current network state into a WarmNetworkState.
            val network = AntiblockUtils.getNetworkState(app)
            WarmNetworkState(network.network, network.transport, network.hasInternetCapability, network.validated)
        }
    }
}

package com.zalrotec.freeze.remote

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.OsConstants
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log

import androidx.activity.q_2
import androidx.core.app.NotificationCompat
import androidx.emoji2.text.r_2

import com.zalrotec.vpn369tv.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

import sequencing.JobSequencer

import app.vpn.AntiblockState
import app.vpn.AutoFailover
import app.vpn.AutoStart
import app.vpn.ApplyResult2 as BypassOutcome
import app.vpn.CrashGuard
import app.vpn.DefaultNetworkCallback
import app.vpn.DnsLabels
import app.vpn.VpnMonitorTask as EngineCheckTask
import app.vpn.FailoverCallback
import app.vpn.FailoverMode
import app.vpn.HandoffCandidate
import app.vpn.HandoffToken
import app.vpn.LanAliasResult
import app.vpn.ProbeTask4 as LaneReloadStep
import app.vpn.LocalSocks
import app.vpn.NetworkIdentity
import app.vpn.NetworkTools
import app.vpn.NotificationText
import app.vpn.MaintenanceTick as PeriodicTask
import app.vpn.WarmTask as PrefetchTask
import app.vpn.RetryTask
import app.vpn.RecoveryTask2
import app.vpn.ReconnectRequest
import com.zalrotec.freeze.remote.SecureNotificationText.Route as RouteKind
import app.vpn.RouteMode
import app.vpn.RouteSettings
import app.vpn.SequencedJob
import app.vpn.ServerStore
import app.vpn.RecoveryTask as ServiceTask
import app.vpn.SessionJob
import app.vpn.SiteTimeoutBypass
import app.vpn.StartupTasks
import app.vpn.StatusColors
import app.vpn.TelegramPackages
import app.vpn.TunnelLifecycle
import app.vpn.WarpRetryWorker
import app.vpn.WhitelistPrefetch
import app.vpn.RouteReloadTask as WorkerTask
import app.vpn.NamedThreadFactory as WorkerThreadFactory
import app.vpn.VpnState as XrayEngine

/**
 * One running instance is published through the companion's instance field in onCreate and
 * withdrawn in onDestroy, so companion helpers such as isRouteLive reach the live service without
 * holding a reference.
 */
class AntiblockVpnService : VpnService() {

    companion object {
        private const val TAG = "AntiblockVPN"

        /**
         * Pipe-joined build markers. onCreate puts them into engineState and into the creation log
         * line, and startTunnel repeats them in the network-monitor log, so a log file shows which
         * build produced it.
         */
        private const val BUILD_TAGS =
            "TV-EXPLICIT-APP-SCOPE-V1|20260802-ENGINE-EPOCH-QUEUE-V20|APK-TG-LAN-ALIAS-CELL-V2|APK-WL-POOL-WARM-V1|APK-SVC-LIFECYCLE-LOG-V1|NOTIF-SINGLE-HOME-V1|APK-TG-ALIAS-RECOVERY-COALESCE-V1|APK-PLATFORM-API-GUARDS-V1|20261102-APK-TG-NOVPS-ROUTE-DECIDE-V3|NOTIF-AUTO-DNS-PING-V1|APK-SITE-TIMEOUT-DNS-RACE-V1|20261103-APK-WEB-SITES-EXITDOWN-V1|20261027-VPN-SET-METERED-FALSE-V1|APK-WARP-RETRY-WORKER-V1|APK-TV-RU-DIRECT-V1|APK-TV-IPV4-ONLY-V1|APK-STOP-ORIGIN-DIAG-V1|20261102-APK-TG-NOVPS-FAST-LTE-V1|20261102-APK-TG-NOVPS-LOW-LATENCY-V2|20261102-APK-TG-NOVPS-ROUTE-DECIDE-V3|20261103-APK-TG-NOVPS-WORK-V1|20261103-APK-TG-NOVPS-PATH-RACE-V4|20261103-APK-TG-NOVPS-CF-LTE-WAVE2-V1|20261103-APK-TG-NOVPS-CELL-CF-ONLY-V1|20261103-APK-TG-NOVPS-WIFI-CF-PREFER-V1|20261102-TG-WEB-FAST-CONNECT-V1|20261103-TG-NOVPS-HONEST-ROUTE-V1|20261103-NOVPS-SELECTION-CHURN-V1|20261103-APK-TG-NOVPS-TLS-LAYER-V1|20261104-APK-TG-NOVPS-MEDIA-SPEED-V1|20261104-APK-TG-NOVPS-MEDIA-SPEED-V2|20261104-APK-TG-CELL-MEDIA-FAILFAST-V1|20261104-APK-TG-CELL-WORKER-NOW-V1|20261104-APK-TG-NOVPS-CHAT-PLAIN-V1|20261104-APK-TG-NOVPS-RAW-DC-V1|20261104-APK-TG-DIAL-PACK-V1|20261105-APK-TG-CELL-DNS-FALLBACK-V1|20261103-APK-NOVPS-REMOTE-PACK-V3|20261103-APK-NOVPS-REMOTE-PACK-V8|20261104-APK-NOVPS-REMOTE-PACK-V9|20261104-APK-NOVPS-REMOTE-PACK-V10|20261104-APK-NOVPS-REMOTE-PACK-V11|20261104-NOVPS-PACK-KNOBS-V1|20261103-APK-FIX-VPN-ON-CRASH-V1|20261103-APK-NOVPS-PACK-PHYSICAL-FETCH-V1|20261102-APK-AUTO-ROUTE-V2|APK-TG-NOVPS-LOCAL-TIER-V1|20261103-APK-TG-NOVPS-WORK-V1|20261103-NOVPS-ONLY-MODE-V1|20261103-APK-DISCORD-TG-NOVPS-TIER-V1|20261103-NOVPS-EXITDOWN-STICKY-V2|20261103-NOVPS-NO-RELOAD-STORM-V1|20261103-NOVPS-ROUTE-PERSIST-V1|20261103-NOVPS-EXITDOWN-DURABLE-V1|20261107-APK-EXITDOWN-RELOAD-UNCOND-V1|APK-LTE-PROVED-ROUTE-V1|20261103-APK-WEB-SITES-EXITDOWN-V1|20261102-APK-DISCORD-LTE-NOVPS-V1|20261103-APK-DISCORD-TG-NOVPS-TIER-V1|20261103-APK-DISCORD-OPENWRT-QUIC-V1|20261104-APK-DISCORD-LTE-TPWS-FRAG-V1|20261104-APK-DISCORD-LTE-VOICE-UDP443-V2|20261104-APK-DISCORD-LTE-TLSREC-V3|20261103-APK-DIAG-AUTO-FLOOD-KILL-V1|20261102-APK-AUTO-ROUTE-PROBE-V1|20261103-NOVPS-VPS-WITNESS-V1|20261103-DISCORD-NOVPS-NO-SELFLOCK-V1|20261103-YT-NOVPS-NO-SELFLOCK-V1|APK-GEMINI-ROUTE-PAIR-V1"

        @Volatile @JvmField var lastTunRebuildMillis: Long = 0L
        /**
         * Set true only at the very end of a successful startTunnel or restartTunnel, and cleared
         * first thing in failTunnel and stopTunnel. Most guards in this class
         * (refreshNotification, queueRecovery, requestTunRebind, the intent handlers) test it. It
         * is volatile because the worker, the main handler and the warm-up threads read it, and
         * the aliases below all return it.
         */
        @Volatile @JvmField var tunnelRunning = false
        val tunnelUp: Boolean get() = tunnelRunning
        val running: Boolean get() = tunnelRunning
        val connected: Boolean get() = tunnelRunning
        val isRunning: Boolean @JvmName("isTunnelRunning") get() = tunnelRunning
        @JvmStatic fun isRunning(): Boolean = tunnelRunning
        val isTunnelUp: Boolean get() = tunnelRunning
        /**
         * True while the current TUN carries the LAN alias address. updateTunState sets it only
         * when a descriptor exists, and every teardown path clears it together with tunDescriptor.
         */
        @Volatile @JvmField var tgLanAliasActive = false
        val telegramLanAlias: Boolean get() = tgLanAliasActive
        /**
         * Written in onCreate and cleared in onDestroy only when it still points at the destroyed
         * service, so an older instance cannot unpublish a newer one created meanwhile.
         */
        @Volatile @JvmField var instance: AntiblockVpnService? = null
        val runningInstance: AntiblockVpnService? get() = instance
        /**
         * Filled lazily by logTelegramPackages with double-checked locking on cacheLock. Once set,
         * it is reused for the rest of the process.
         */
        @Volatile @JvmField var telegramPackagesCache: TelegramPackages? = null
        @Volatile @JvmField var stopRequested = false
        /**
         * An explicit start intent releases the latch held here. getAndSet(null) hands it out
         * once, so a second start intent cannot count the same latch down again.
         */
        @JvmField val startLatch = AtomicReference<CountDownLatch?>(null)
        @JvmField val pendingStartLatch = startLatch
        /**
         * Short status shown to the user. startTunnel and restartTunnel write the app count,
         * failTunnel writes the failure text, and stopTunnel resets it unless wantsRunning marks a
         * failure to keep.
         */
        @Volatile @JvmField var statusText = ""
        /**
         * Last message passed to logError, with the throwable's message appended. startTunnel
         * resets it at the start of each attempt.
         */
        @Volatile @JvmField var lastError = ""
        val errorText: String get() = lastError
        /**
         * Free-text recovery state for diagnostics. It takes the forms idle, queued kind@epoch
         * with the reason, error: with at most 120 characters of a failure, or stopped.
         */
        @Volatile @JvmField var engineState = "idle"
        var recoveryState: String
            get() = engineState
            set(value) { engineState = value }
        @JvmField val handoffTokenSeq = AtomicLong(0L)
        /**
         * Handoff tokens keyed by their id. handleEngineChanged consumes one per ENGINE_CHANGED
         * intent, and onDestroy completes every token still in the map with false.
         */
        @JvmField val handoffTokens = ConcurrentHashMap<Long, HandoffToken>()
        @JvmField val pendingRestart = AtomicReference<Any?>(null)
        @JvmField val pendingStopLatch = AtomicReference<Any?>(null)
        /**
         * Home label shown as the notification subtext and as the first line of the status text.
         * stopTunnel clears it.
         */
        @Volatile @JvmField var homeTitle: String = ""

        @JvmField val telegramForkPackages: LinkedHashSet<String> = linkedSetOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.telegram.messenger.beta",
            "org.thunderdog.challegram",
            "tw.nekomimi.nekogram",
            "nekox.messenger",
            "org.telegram.plus"
        )

        /**
         * Lock for the lazy fill of telegramPackagesCache.
         */
        @JvmField val cacheLock = Any()

        /** Stop tickets waiting for this service to finish shutting down. */
        @JvmField val stopLatches = r_2(23)

        /**
         * Stable text key for a network: "none" for null, otherwise the network handle as a
         * number. If reading the handle throws, it falls back to Network.toString(). startTunnel
         * stores the result in networkHandle, and RouteSettings remembers it with the transport
         * type.
         */
        @JvmStatic
        fun networkIdOf(network: Network?): String {
            if (network == null) return "none"
            return try {
                network.networkHandle.toString()
            } catch (_: Exception) {
                network.toString()
            }
        }

        /**
         * Decides whether AutoFailover is armed, and in which mode, from the route mode,
         * preferences and engine state, then logs the decision. Home Direct, NO_VPS, VPS_ONLY
         * without a live chain, DNS bypass and proxy kind 2 disarm it. A live chain arms BYPASS;
         * otherwise DIRECT or a forced-bypass search is armed when the manual and fixed-bypass
         * flags allow it. It returns true once a decision is applied, and false only when
         * something threw, after CrashGuard records the failure. handleEngineChanged uses that
         * result to decide whether to queue a TUN rebind.
         */
        @JvmStatic
        fun rearmAutoFailover(
            service: AntiblockVpnService,
            chainUri: String = "",
            origin: String,
            fromTrustedWifi: Boolean = false
        ): Boolean {
            // A blank chainUri means the exit link is looked up from ServerStore below. NO_VPS
            // blanks it regardless.
            var exitUri = chainUri
            try {
                // Entering and leaving AntiblockState.configLock with an empty block only waits
                // until any thread holding that lock has released it. Nothing is read while
                // holding it.
                synchronized(AntiblockState.configLock) {}
                if (!isHomeDirect()) {
                    val settings = service.getSharedPreferences("antiblock", 0)
                    val routeMode = RouteSettings.routeMode(service)
                    val manual = routeMode == RouteMode.MANUAL
                    // Auto-failover counts as enabled whenever the exit is marked down. Otherwise
                    // it is enabled only in MANUAL mode with the auto_failover preference on;
                    // other route modes ignore that preference.
                    val autoFailover = RouteSettings.isExitDown(service) ||
                        (manual && settings.getBoolean("auto_failover", false))
                    val configuredMode = settings.getInt("mode", 11)
                    // Fixed bypass applies only in MANUAL mode, with mode 13 (named Whitelist in
                    // startTunnel's log) or with the sticky bypass flag set.
                    val fixedBypass = manual &&
                        (configuredMode == 13 || settings.getBoolean("bypass_mode_sticky", false))
                    val manualForcedPref = settings.getBoolean("bypass_manual_forced", false)
                    val manualOrigin = AutoFailover.isManualOrigin(origin)
                    // The forced-bypass preference counts only in MANUAL mode, and not for origins
                    // that AutoFailover.isManualOrigin accepts.
                    val manualForced = manual && manualForcedPref && !manualOrigin
                    val whitelist = configuredMode == 13
                    val sticky = settings.getBoolean("bypass_mode_sticky", false)
                    // autoReturn starts true only for an enabled, non-whitelist, non-sticky setup.
                    // An exit-down state, or a manual origin with auto-failover and no fixed
                    // bypass, forces it true. Otherwise, when the chain is inactive, auto-failover
                    // is off or bypass is fixed, a forced bypass clears it. Example: MANUAL,
                    // auto_failover on, mode 11, forced flag set, non-manual origin, chain
                    // inactive. autoReturn starts true, the second branch applies, and true &&
                    // !true gives false.
                    var autoReturn = autoFailover && !whitelist && !sticky
                    if (RouteSettings.isExitDown(service) || (manualOrigin && autoFailover && !fixedBypass)) {
                        autoReturn = true
                    } else if (!XrayEngine.isChainActive() || !autoFailover || fixedBypass) {
                        autoReturn = autoReturn && !manualForced
                    }
                    // NO_VPS works without an exit link, so any passed link is dropped. Other
                    // modes fill a blank link from the current server and the active profile.
                    if (routeMode == RouteMode.NO_VPS) {
                        exitUri = ""
                    } else if (exitUri.isBlank()) {
                        exitUri = ServerStore.exitUri(
                            service,
                            ServerStore.currentServerId,
                            ServerStore.activeProfile(service)
                        )
                    }
                    // In VPS_ONLY with a running chain, failover is armed in BYPASS mode with
                    // return forced on, callback variant 0 and the value 280. No search for
                    // another entry is started.
                    if (routeMode == RouteMode.VPS_ONLY &&
                        XrayEngine.running && XrayEngine.isChainActive() && !exitUri.isBlank()
                    ) {
                        AutoFailover.arm(
                            service.applicationContext, exitUri, settings.getBoolean("bypass_russia", true),
                            FailoverMode.BYPASS, true, false, false, FailoverCallback(service, 0), 280
                        )
                        service.log("Auto-failover REARMED BYPASS\u2192VPS_ONLY ($origin), no white-hunt")
                        return true
                    }
                    // Covers the remaining modes. VPS_ONLY and NO_VPS fall through to the disarm
                    // at the end.
                    if (routeMode != RouteMode.VPS_ONLY && routeMode != RouteMode.NO_VPS) {
                        // An exit-down state with white-hunt disallowed keeps the local fallback
                        // by disarming, before any arm branch is tried.
                        if (RouteSettings.isExitDown(service) && !RouteSettings.exitDownWhiteHuntAllowed(service)) {
                            AutoFailover.disarm()
                            service.log("Auto-failover DISARMED ($origin): exit-down local fallback, no white-hunt")
                            return true
                        }
                        // Failover is armed only when the engine is neither a DNS bypass nor proxy
                        // kind 2, which buildStatus labels as an external proxy. Those two cases
                        // disarm at the end of this block.
                        if (!XrayEngine.isDnsBypass() && XrayEngine.proxyKind != 2) {
                            // Without an exit link there is nothing to fail over to, so it
                            // disarms.
                            if (exitUri.isBlank()) {
                                AutoFailover.disarm()
                                service.log("Auto-failover DISARMED ($origin): exit unavailable")
                                return true
                            }
                            // A running chain arms BYPASS with the autoReturn worked out above.
                            if (XrayEngine.running && XrayEngine.isChainActive()) {
                                AutoFailover.arm(
                                    service.applicationContext, exitUri, settings.getBoolean("bypass_russia", true),
                                    FailoverMode.BYPASS, autoReturn, false, false, FailoverCallback(service, 1), 280
                                )
                                service.log("Auto-failover REARMED BYPASS ($origin), return=$autoReturn")
                                return true
                            }
                            // Applies when no chain is running, auto-failover is on, and bypass is
                            // neither fixed nor forced. DIRECT mode is armed with return on, using
                            // the value 24 instead of 280. It passes both the caller's
                            // fromTrustedWifi and the state's own trusted-Wi-Fi flag.
                            if (autoFailover && !fixedBypass && !manualForced) {
                                AutoFailover.arm(
                                    service.applicationContext, exitUri, settings.getBoolean("bypass_russia", true),
                                    FailoverMode.DIRECT, true, fromTrustedWifi, AntiblockState.fromTrustedWifi(),
                                    FailoverCallback(service, 2), 24
                                )
                                service.log(
                                    "Auto-failover REARMED DIRECT ($origin), engineRunning=" + XrayEngine.running +
                                        " fromTrustedWifi=" + AntiblockState.fromTrustedWifi()
                                )
                                return true
                            }
                            // Reached with auto-failover off and no fixed or forced bypass. This
                            // is plain direct or proxy use, so failover is disarmed.
                            if (!fixedBypass && !manualForced) {
                                AutoFailover.disarm()
                                service.log("Auto-failover DISARMED ($origin): fixed/direct-proxy mode")
                                return true
                            }
                            // Fixed or forced bypass without a running chain: DIRECT mode is armed
                            // with return off, and AutoFailover's search status is set to the
                            // escaped text below.
                            AutoFailover.arm(
                                service.applicationContext, exitUri, settings.getBoolean("bypass_russia", true),
                                FailoverMode.DIRECT, false, fromTrustedWifi, false, FailoverCallback(service, 3), 280
                            )
                            AutoFailover.setSearchStatus("\u041f\u043e\u0438\u0441\u043a: \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434\u2026")
                            service.log("Auto-failover REARMED FORCED-BYPASS SEARCH ($origin), engineRunning=" + XrayEngine.running)
                            return true
                        }
                        AutoFailover.disarm()
                        service.log("Auto-failover DISARMED ($origin): direct proxy mode")
                        return true
                    }
                    AutoFailover.disarm()
                    service.log("Auto-failover DISARMED ($origin): APK route mode=" + routeMode.name)
                    return true
                }
                AutoFailover.disarm()
                service.log("Auto-failover DISARMED ($origin): Home Direct")
                return true
            } catch (throwable: Throwable) {
                CrashGuard.recordFailure(service, "rearmAutoFailover", throwable)
                service.logError("rearmAutoFailover [20261103-APK-CRASH-LOOP-GUARD-V1]", throwable)
                return false
            }
        }

        /**
         * Posts a RetryTask on the main looper after 800 ms. It carries the session generation
         * read at scheduling time, plus the attempt count, reason and origin.
         */
        @JvmStatic
        fun scheduleRetry(
            service: AntiblockVpnService,
            attempt: Int,
            reason: String,
            origin: String
        ) {
            val sessionGeneration = service.sessionGeneration.get()
            service.mainHandler.postDelayed(
                RetryTask(service, sessionGeneration, reason, origin, 0, attempt, 0),
                800L
            )
        }

        /**
         * Queues a FULL_RESTART for the given epoch with the restart timing. It runs at the
         * earliest after restartDelayMillis (2000 ms), and AutoFailover gets a deadline of 2000 +
         * 8000 = 10000 ms. A proposedHandoff lets queueRecovery skip the restart when the physical
         * network is already proved live.
         */
        @JvmStatic
        fun requestFullRestart(
            service: AntiblockVpnService,
            reason: String,
            expectedEpoch: Int,
            proposedHandoff: NetworkIdentity? = null,
            preserveAutoRun: Boolean = true
        ) {
            service.queueRecovery(
                RecoveryKind.FULL_RESTART,
                reason,
                preserveAutoRun,
                service.restartDelayMillis,
                service.restartDelayMillis + service.restartWindowMillis,
                expectedEpoch,
                proposedHandoff
            )
        }

        /**
         * Queues a TUN_REBIND for the epoch current now, and refuses outright when no tunnel runs.
         * It runs at the earliest after 250 ms, with a 4250 ms deadline given to AutoFailover. The
         * result is queueRecovery's answer.
         */
        @JvmStatic
        fun requestTunRebind(service: AntiblockVpnService, reason: String): Boolean {
            val requestedEpoch = service.currentRouteEpoch()
            if (!tunnelRunning) return false
            return service.queueRecovery(
                RecoveryKind.TUN_REBIND,
                reason,
                false,
                service.rebindDelayMillis,
                service.rebindDelayMillis + service.rebindWindowMillis,
                requestedEpoch,
                null
            )
        }

        /** Colors the "Auto+DNS" marker with a gradient and ping numbers by latency bucket. */
        @JvmStatic
        fun colorizeStatus(status: String): CharSequence {
            // Empty input is returned as is. Otherwise spans are added to a builder copy, and the
            // passed string itself is left unchanged.
            if (status.isEmpty()) return status
            val sb = SpannableStringBuilder(status)
            val idx = status.indexOf("Auto+DNS")
            if (idx >= 0) {
                // Each of the eight characters of "Auto+DNS" gets one color along a three-stop
                // gradient. Its position is k * 2000 / 7 in thousandths. k = 0 gives 0, the first
                // stop. k = 3 gives 857: segment 0, 85.7% of the way to the second stop. k = 4
                // gives 1142: segment 1, 14.2% toward the third. k = 7 gives 2000, which picks the
                // last stop directly.
                for (k in 0 until 8) {
                    val wave = intArrayOf(StatusColors.good, -15419226, StatusColors.accent)
                    val position = k.toLong() * 2 * 1000L / 7
                    val seg = (position / 1000L).toInt()
                    var color: Int
                    if (seg >= 2) {
                        color = wave[2]
                    } else {
                        val local = (position % 1000L).toInt()
                        color = wave[seg]
                        val next = wave[seg + 1]
                        if (local > 0) {
                            if (local >= 1000) {
                                color = next
                            } else {
                                // Channels are blended separately with lerpColorChannel and put
                                // back together. Red is shifted by 16 with the alpha byte forced
                                // opaque, green is shifted by 8, and blue is unshifted.
                                val red = lerpColorChannel(color, next, local, 16) shl 16 or -0x1000000
                                color = (lerpColorChannel(color, next, local, 8) shl 8) or red or
                                    lerpColorChannel(color, next, local, 0)
                            }
                        }
                    }
                    val at = idx + k
                    sb.setSpan(ForegroundColorSpan(color), at, at + 1, 33)
                }
            }
            // Every number followed by " ms" is colored by latency: under 100 good, under 300
            // medium, otherwise bad. Example: "142 ms" gets the medium color on both the digits
            // and the unit. Numbers too long for a Long are skipped by toLongOrNull.
            for (m in Regex("(\\d+) ms").findAll(status)) {
                val n = m.groupValues[1].toLongOrNull()
                if (n != null) {
                    val color = if (n < 100L) StatusColors.good else if (n < 300L) StatusColors.medium else StatusColors.bad
                    sb.setSpan(ForegroundColorSpan(color), m.range.first, m.range.last + 1, 33)
                }
            }
            return sb
        }

        /**
         * A fixed list of eight host and port pairs. telegramWarmupTargets returns the same list.
         */
        @JvmStatic
        fun warmupTargets(): List<Pair<String, Int>> = listOf(
            Pair("", 443),
            Pair("", 443),
            Pair("", 443),
            Pair("", 443),
            Pair("", 5222),
            Pair("", 5222),
            Pair("api.telegram.org", 443),
            Pair("telegram.org", 443)
        )

        @JvmStatic
        fun telegramWarmupTargets(): List<Pair<String, Int>> = warmupTargets()

        /**
         * Full restart for the service's current epoch, with no handoff and auto-run preserved by
         * default.
         */
        @JvmStatic
        fun restart(service: AntiblockVpnService, reason: String) =
            requestFullRestart(service, reason, service.currentRouteEpoch())

        fun isRouteReady(epoch: Int): Boolean = isRouteLive(epoch)

        /**
         * Full restart with the attempt number appended to the reason, for example "link lost #3".
         * The request object is not passed on.
         */
        @JvmStatic
        fun reconnect(service: AntiblockVpnService, reason: String, epoch: Int, request: ReconnectRequest, attempt: Int) =
            requestFullRestart(service, "$reason #$attempt", epoch)

        @JvmStatic
        fun requestReconfigure(service: AntiblockVpnService, reason: String): Boolean = requestTunRebind(service, reason)

        /** Whether [epoch] is the live route of the running service, or of the engine when none runs. */
        @JvmStatic
        fun isRouteLive(epoch: Int): Boolean = instance?.isRouteReady(epoch) ?: XrayEngine.isEpochLive(epoch)

        @JvmStatic
        fun getSelectedApps(ctx: android.content.Context): Set<String> = AntiblockState.selectedPackages(ctx)

        /** Smart DNS of [service] was switched with its apps' set already saved: a running tunnel reloads its lanes. */
        @JvmStatic
        fun setSmartDnsService(ctx: android.content.Context, service: String, enabled: Boolean) {
            app.vpn.RouteManager.requestLaneReload(ctx, "smart-dns $service " + if (enabled) "on" else "off")
        }

        /**
         * Labels a network's transport, checking in order, so a network reporting both VPN and
         * Wi-Fi gets the VPN label. VPN and Ethernet share one label, which schedulePrefetch
         * counts as an unmetered path alongside "wifi". Anything else is "other".
         */
        @JvmStatic
        fun transportName(capabilities: NetworkCapabilities): String =
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> ""
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ""
                else -> "other"
            }

        /**
         * Sorting makes the key independent of set order: {"b", "a"} and {"a", "b"} both give
         * "a|b". RESTART_APPS compares this key with lastAppsKey to skip rebuilds for an unchanged
         * list.
         */
        @JvmStatic
        fun joinPackages(packages: Set<String>): String = packages
            .toList()
            .sorted()
            .joinToString("|")

        /**
         * Linear blend of one 8-bit channel, with num in thousandths. A channel of 32 blended
         * toward 160 at num 500 gives 32 + (128 * 500) / 1000 = 96. Integer division truncates
         * toward zero, and colorizeStatus only passes num from 1 to 999.
         */
        @JvmStatic
        fun lerpColorChannel(a: Int, b: Int, num: Int, shift: Int): Int {
            val ca = (a ushr shift) and 0xFF
            val cb = (b ushr shift) and 0xFF
            return ca + ((cb - ca) * num) / 1000
        }

        /**
         * Tears the tunnel down after a failure and leaves the service stopping with an error
         * status. If the failure belongs to an older route epoch, it instead adopts the current
         * epoch and schedules a retry. Unlike stopTunnel, it sets wantsRunning, records the error
         * in engineState, releases only the expected epoch, and neither stops the engine nor reaps
         * sidecars. An expectedEpoch of 0 disables the stale check.
         */
        @JvmStatic
        fun failTunnel(
            service: AntiblockVpnService,
            logReason: String,
            userStatus: String,
            expectedEpoch: Int = service.routeEpoch,
            skipTunProbe: Boolean = false
        ) {
            val currentEpoch = XrayEngine.routeEpoch.get()
            // Example: a failure reported for epoch 4 after the engine moved to epoch 5 only logs,
            // sets routeEpoch to 5 and schedules a retry. The running tunnel is left alone.
            if (expectedEpoch > 0 && currentEpoch != expectedEpoch) {
                service.log("Ignoring stale failure for route epoch $expectedEpoch; current epoch is $currentEpoch")
                service.routeEpoch = currentEpoch
                scheduleRetry(service, currentEpoch, logReason, userStatus)
                return
            }
            if (!skipTunProbe) service.probeTunState()
            // Bumping the generation first makes deferred steps issued for this session fail
            // isCurrentGeneration before the teardown below runs.
            service.sessionGeneration.incrementAndGet()
            service.readinessProbing = false
            try { CrashGuard.clearConnectAttempt(service) } catch (_: Throwable) {}
            service.logError(logReason, null)
            // wasRunning is captured before the flag is cleared, so the TunnelLifecycle hooks run
            // only when a tunnel had actually started.
            val wasRunning = tunnelRunning
            tunnelRunning = false
            // Clearing the DNS ping under pingLock hides it. buildStatus shows a ping only when it
            // is 1 to 60000 ms with a positive measurement time.
            synchronized(AntiblockState.pingLock) {
                AntiblockState.dnsPingMs = -1L
                AntiblockState.dnsPingAtMs = 0L
                AntiblockState.dnsPingSentAtMs = 0L
                AntiblockState.dnsPingSeq = -1L
            }
            // wantsRunning stays true after this. A following stopTunnel then keeps statusText and
            // engineState instead of resetting them, and finishRecovery keeps the error state.
            service.wantsRunning = true
            statusText = userStatus
            AntiblockState.publishRunning(service, false)
            try { AutoFailover.disarm() } catch (_: Exception) {}
            service.unregisterNetworkMonitor()
            // The recovery queue is emptied under stateLock, so queueRecovery and finishRecovery
            // see a consistent idle state. The engine state keeps at most 120 characters of the
            // reason.
            synchronized(service.stateLock) {
                service.warmupTask?.let { service.mainHandler.removeCallbacks(it) }
                service.warmupTask = null
                service.pendingRecovery = null
                service.activeRecovery = null
                service.tunBusy = false
                service.restartInProgress = false
                engineState = "error: " + logReason.take(120)
            }
            // Teardown order: lifecycle beforeStop, then tun2socks stop, then descriptor close,
            // then afterStop under TunnelLifecycle.lock. tun2socks is stopped before the file
            // descriptor it reads is closed.
            if (wasRunning) try { TunnelLifecycle.beforeStop(service) } catch (_: Exception) {}
            try {
                TunBridge.stopService()
            } catch (_: Throwable) {}
            try {
                service.tunDescriptor?.close()
            } catch (_: Exception) {
            }
            service.tunDescriptor = null
            tgLanAliasActive = false
            if (wasRunning) try {
                synchronized(TunnelLifecycle.lock) { TunnelLifecycle.afterStop(service) }
            } catch (_: Exception) {}
            // Only a positive epoch is released. routeEpoch is cleared only if it still names the
            // failed epoch.
            if (expectedEpoch > 0) try { XrayEngine.releaseEpoch(expectedEpoch) } catch (_: Exception) {}
            if (service.routeEpoch == expectedEpoch) service.routeEpoch = 0
            try { service.stopForeground(true) } catch (_: Exception) {}
            try { AntiblockState.broadcastState(service) } catch (_: Exception) {}
            service.stopSelf()
        }

        /**
         * Home Direct is recognised by the engine's current link being exactly the fixed Home
         * Direct link.
         */
        @JvmStatic
        fun isHomeDirect(): Boolean = XrayEngine.currentUri() == "localhome://direct"

        /**
         * Posts an engine check on the main looper, tagged with the generation read now.
         */
        @JvmStatic
        fun postEngineCheck(
            service: AntiblockVpnService,
            origin: String
        ) {
            val generation = service.sessionGeneration.get()
            service.mainHandler.post(EngineCheckTask(service, generation, false, origin, 0))
        }
    }

    /**
     * Kinds of recovery. queueRecovery produces TUN_REBIND and FULL_RESTART, and merges two queued
     * kinds into FULL_RESTART if either is one, otherwise into TUN_REBIND.
     */
    enum class RecoveryKind {
        TUN_REBIND,
        FULL_RESTART,
        ACTIVE_FAILOVER,
        PASSIVE_FAILOVER
    }

    /**
     * Route epoch this service's TUN was built for. 0 means none, and currentRouteEpoch then falls
     * back to the engine's epoch. The stop and failure paths reset it.
     */
    @Volatile @JvmField var routeEpoch = 0
    /**
     * Set under stateLock by startReadinessProbe, so a second probe is refused while one runs.
     * failTunnel and stopTunnel clear it.
     */
    @Volatile @JvmField var readinessProbing = false
    /**
     * A one-slot queue: pendingRecovery waits for warmupTask, and activeRecovery is the pass being
     * executed. Both change under stateLock, and finishRecovery clears activeRecovery only when
     * the finishing task's id matches.
     */
    @JvmField var pendingRecovery: RecoveryTask? = null
    @JvmField var activeRecovery: RecoveryTask? = null
    /** Number of apps accepted into the TUN, shown in the status. */
    @Volatile @JvmField var selectedAppCount = 0
    /**
     * Set by RESTART_APPS while its rebind is queued. It is cleared when that request is refused,
     * by finishRecovery, and by both teardown paths.
     */
    @Volatile @JvmField var restartInProgress = false
    /**
     * Cleared together with activeRecovery by finishRecovery and by both teardown paths.
     * routeSwitching reports it only while a recovery is claimed.
     */
    @Volatile @JvmField var tunBusy = false
    /** A route switch holds the queue only while its recovery is claimed; a finished one leaves no switch behind. */
    var routeSwitching: Boolean
        get() = tunBusy && activeRecovery != null
        set(value) { tunBusy = value }
    /**
     * Time of the last Telegram stale reset, used by resetTelegramStale for its 30-second
     * debounce. 0 means no reset has happened yet.
     */
    @Volatile @JvmField var lastTelegramResetMillis = 0L
    var telegramResetAt: Long
        get() = lastTelegramResetMillis
        set(value) { lastTelegramResetMillis = value }
    /**
     * Makes stopTunnel report vpn_disconnect once per running session. startTunnel clears it.
     */
    @Volatile @JvmField var disconnectReported = false
    /**
     * Owned by this service. restartTunnel closes the old descriptor only after a new one is
     * established, and failTunnel, stopTunnel and ensureRouteReady close and null it.
     */
    @JvmField var tunDescriptor: ParcelFileDescriptor? = null
    val tunInterface: ParcelFileDescriptor? get() = tunDescriptor
    /**
     * Records whether the current descriptor was built for Home Direct. hasLiveTunnel reads it,
     * and handleEngineChanged compares it with the engine's present mode to detect a needed
     * rebuild.
     */
    @Volatile @JvmField var homeDirectTun = false
    /**
     * Last alias decision seen by updateTunState. It is null until a TUN was built with a
     * decision, and keeps its value across failures that pass null.
     */
    @Volatile @JvmField var lanAliasEnabled: Boolean? = null
    val observedLanAlias: Boolean? get() = lanAliasEnabled
    @JvmField var proxyAddress = ""
    /**
     * Local SOCKS port written into the tun2socks config and used by the probes. Both start paths
     * reset it to 10818 before the config is written.
     */
    @Volatile @JvmField var socksPort = 10818
    @JvmField var logFile: File? = null
    @JvmField var networkCallback: DefaultNetworkCallback? = null
    @JvmField var networkType = ""
    /** Set after a failure so that a later stop keeps the error status. */
    @Volatile @JvmField var wantsRunning = false
    /**
     * Key, transport and validation of the physical network seen when the monitor started. An
     * accepted live handoff replaces them later.
     */
    @JvmField var networkHandle = ""
    @JvmField var networkValidated = false
    /**
     * Last handoff candidate accepted in handleEngineChanged. canLiveHandoff matches new proposals
     * against it.
     */
    @Volatile @JvmField var handoffConfig: HandoffCandidate? = null
    /**
     * Wall-clock time the TUN last came up. RESTART_APPS measures its cooldown from it.
     */
    @JvmField var tunStartedAt: Long = 0L
    /**
     * The single posted recovery runnable. scheduleWarmup cancels the previous one before posting
     * a new one, so at most one sits on the handler.
     */
    @JvmField var warmupTask: ServiceTask? = null
    /**
     * Pending lane-reload runnable from LANE_RELOAD. A new reload or stopTunnel removes it from
     * the handler.
     */
    @JvmField var lanesTask: Runnable? = null
    var pendingWork: Runnable?
        get() = lanesTask
        set(value) { lanesTask = value }
    /**
     * Upper bound for executeRecovery's wait on the main-thread part of a recovery pass.
     */
    @JvmField val readyTimeoutMillis = 8000L
    /**
     * Held while a whitelist prefetch runs. schedulePrefetch skips while it is set.
     */
    @JvmField val prefetchBusy = AtomicBoolean(false)
    val whitelistPrefetching: AtomicBoolean get() = prefetchBusy
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Its generation is bumped by stopTunnel and by every LANE_RELOAD with a rule refresh, which
     * uses the new value as the SequencedJob id.
     */
    @JvmField val sequencer = JobSequencer(10)
    /**
     * Separate periodic task objects, so each can be removed from the handler on its own.
     * scheduleProbes posts the three probes, and startTunnel posts the keep-alive.
     */
    @JvmField val keepAliveTask = PeriodicTask(this, 3)
    @JvmField val networkProbeTask = PeriodicTask(this, 2)
    @JvmField val fastProbeTask = PeriodicTask(this, 0)
    @JvmField val slowProbeTask = PeriodicTask(this, 1)
    /** Guards the recovery queue and the published network state. */
    @JvmField val stateLock = Any()
    val recoveryLock: Any get() = stateLock
    /**
     * Session generation. failTunnel, stopTunnel and startReadinessProbe increment it, and
     * deferred work compares the value it was handed through isCurrentGeneration.
     */
    @JvmField val sessionGeneration = AtomicInteger(0)
    val routeGeneration: AtomicInteger get() = sessionGeneration
    val recoveryGeneration: AtomicInteger get() = sessionGeneration
    /**
     * Gives each queued or merged RecoveryTask a fresh id, which finishRecovery and
     * executeRecovery match on.
     */
    @JvmField val recoveryIdCounter = AtomicLong(0L)
    /**
     * Recovery timing: a full restart waits at least 2 s and a rebind at least 0.25 s. The window
     * is added on top to form the deadline handed to AutoFailover: 10 s and 4.25 s.
     */
    @JvmField val restartDelayMillis = 2000L
    @JvmField val restartWindowMillis = 8000L
    @JvmField val rebindDelayMillis = 250L
    @JvmField val rebindWindowMillis = 4000L
    /**
     * A single worker thread, so readiness checks and non-refreshing lane reloads run one at a
     * time. onDestroy shuts it down; after that, execute throws and startReadinessProbe fails the
     * tunnel.
     */
    @JvmField val worker = Executors.newSingleThreadExecutor(WorkerThreadFactory(0))
    val executor get() = worker
    /**
     * Package key of the last TUN build. Both build paths set it before checking for an empty
     * list.
     */
    @Volatile @JvmField var lastAppsKey = ""
    /**
     * Two minutes. RESTART_APPS ignores an unchanged app list within this time after the TUN came
     * up.
     */
    @JvmField val restartCooldownMillis = 120000L
    /**
     * Stop tickets from STOP intents. onDestroy drains them and releases the matching latches.
     */
    @JvmField val stopTickets = ConcurrentLinkedQueue<Long>()

    /**
     * Prefers the epoch this service built its TUN for, and uses the engine's epoch only when none
     * is set.
     */
    fun currentRouteEpoch(): Int {
        val epoch = routeEpoch
        if (epoch > 0) return epoch
        return XrayEngine.routeEpoch.get()
    }

    /**
     * Reposts the foreground notification under the same id 9910, which updates it in place. It
     * does nothing unless a tunnel runs, and a failure is only logged.
     */
    fun refreshNotification() {
        if (!tunnelRunning) return
        try {
            val status = buildStatus()
            startForeground(9910, buildNotification(status.title, status.text))
        } catch (error: Exception) {
            logError("active notification refresh", error)
        }
    }

    /**
     * Drops packages the TUN builder reported as not installed from the saved selection in
     * antiblock_apps, so later builds stop trying them. Empty input returns before the preferences
     * are opened.
     */
    fun pruneSelectedPackages(
        packages: Set<String>
    ) {
        if (packages.isEmpty()) return

        val preferences = getSharedPreferences("antiblock_apps", 0)

        val selected = preferences.getStringSet("selected", emptySet()) ?: emptySet()

        // Only packages that are both missing and selected are removed. Example: missing {a, b}
        // with selection {b, c} removes b and leaves {c}.
        val stale = (selected intersect packages).toMutableSet()

        // When googlequicksearchbox is missing, the bard package is removed too. This matches the
        // build paths, which fail unless both of these packages are accepted.
        if (packages.contains("com.google.android.googlequicksearchbox") &&
            selected.contains("com.google.android.apps.bard")
        ) {
            stale.add("com.google.android.apps.bard")
        }

        if (stale.isNotEmpty()) {
            preferences.edit()
                .putStringSet("selected", selected - stale)
                .apply()

            log("Removed stale selected packages: " + stale.joinToString())
        }
    }

    /**
     * Rebuilds the TUN of a running tunnel with the current app list, replacing the descriptor and
     * restarting tun2socks, for the generation and epoch the caller holds. It repeats
     * startTunnel's package checks, fails the tunnel through failTunnel on any refused step, and
     * rechecks the route before establish, before tun2socks and after its start.
     */
    fun restartTunnel(
        generation: Int,
        expectedEpoch: Int
    ) {
        // Returns without change when the session moved on, no tunnel runs, or the epoch is no
        // longer live.
        if (!isCurrentGeneration(generation) || !tunnelRunning || !isRouteReady(expectedEpoch)) return
        log("restartTunnel: rebuilding TUN...")

        // Same interface as startTunnel: MTU 1400 (matching the tun2socks config), one host
        // address, a default IPv4 route and three DNS servers, in non-blocking mode.
        val builder = Builder()
            .setSession("")
            .setMtu(1400)
            .setBlocking(false)
            .addAddress("10.0.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("1.0.0.1")
            .addDnsServer("8.8.8.8")
        val forHomeDirect = isHomeDirect()
        // A false result means the IPv4-only setup threw, and the tunnel is failed instead of
        // being built.
        if (!allowIpv4Only(builder, forHomeDirect)) {
            failTunnel(this, "restartTunnel: IPv6 fail-closed route setup failed", "\u274c VPN: IPv6 route error")
            return
        }
        val packages = AntiblockState.tunPackages(this)

        logTelegramPackages()

        log("restartTunnel: effective apps: " + packages.joinToString())
        log("restartTunnel: TUN apps: " + packages.joinToString())

        if (AntiblockState.containsTelegram(packages)) {
            log(
                "Telegram TUN mode: Telegram included in rebuilt VPN" +
                    if (AntiblockState.telegramLanForced(this))
                        " (LAN SOCKS 192.168.1.1:10809 via TUN [APK-TG-LAN-ALIAS-CELL-V2])" else ""
            )
        }

        // The key is recorded before the empty check, so even a refused empty list updates
        // lastAppsKey.
        lastAppsKey = joinPackages(packages)

        if (packages.isEmpty()) {
            logError("restartTunnel: no non-Telegram apps for TUN; refusing full-device VPN", null)
            failTunnel(
                this,
                "restartTunnel: selected apps do not produce a TUN allow-list",
                "\u274c VPN: select an available app"
            )
            return
        }

        val activePackages = linkedSetOf<String>()
        val inactivePackages = linkedSetOf<String>()

        // addAllowedApplication throws NameNotFoundException for packages that are not installed,
        // and those are pruned from the selection. Any other exception is only logged, leaving the
        // package neither active nor pruned.
        for (packageName in packages) {
            try {
                builder.addAllowedApplication(packageName)
                activePackages += packageName
                log("[DIAG] restartTunnel addAllowedApplication OK: $packageName")
            } catch (_: PackageManager.NameNotFoundException) {
                inactivePackages += packageName
                log("[DIAG] restartTunnel missing package: $packageName")
            } catch (error: Exception) {
                log("[DIAG] restartTunnel addAllowedApplication FAILED: " + packageName + "" + error.message)
            }
        }

        pruneSelectedPackages(inactivePackages)

        // If the bard package is requested, the build fails unless both it and
        // googlequicksearchbox were accepted.
        if (packages.contains("com.google.android.apps.bard") &&
            (!activePackages.contains("com.google.android.apps.bard") ||
                !activePackages.contains("com.google.android.googlequicksearchbox"))
        ) {
            failTunnel(
                this,
                "restartTunnel: Gemini dependency group was not fully accepted",
                "\u274c VPN: Gemini requires the installed Google app"
            )
            return
        }

        if (activePackages.isEmpty()) {
            failTunnel(
                this,
                "restartTunnel: no selected package accepted by addAllowedApplication",
                "\u274c VPN: selected apps are unavailable"
            )
            return
        }

        val appCount = activePackages.size
        AntiblockState.containsTelegram(activePackages)
        log("restartTunnel: " + activePackages.size + " selected apps accepted")

        // The alias decision is taken before establish because its address and route must be on
        // the builder. The result is applied to state only after the descriptor exists.
        val aliasHandled = applyTelegramLanAlias(builder)

        // ensureRouteReady returns true when the epoch went stale and it has already arranged a
        // rebind, probe or failure, so this build stops.
        if (ensureRouteReady(expectedEpoch, "restartTunnel: route changed before TUN establish", false)) {
            return
        }
        setUnmetered(builder)

        // The old descriptor stays in tunDescriptor until the new one exists. If establish throws
        // or returns null, failTunnel closes that old one.
        val oldDescriptor = tunDescriptor

        val newDescriptor = try {
            builder.establish()
        } catch (error: Exception) {
            logError("restartTunnel: TUN failed", error)
            updateTunState(false, null)
            failTunnel(this, "restartTunnel: TUN establish failed", "")
            return
        }

        // establish returns null when the app is not prepared for VPN, which is reported as
        // missing permission. The TUN probe is skipped.
        if (newDescriptor == null) {
            logError("restartTunnel: TUN null", null)
            updateTunState(false, null)
            failTunnel(
                this,
                "restartTunnel: VPN permission missing",
                "\u274c VPN: permission not granted",
                skipTunProbe = true
            )
            return
        }

        tunDescriptor = newDescriptor
        homeDirectTun = forHomeDirect

        // The old descriptor is closed only after the swap, so the replacement is in place before
        // the old interface goes away.
        if (oldDescriptor != null) {
            try {
                oldDescriptor.close()
            } catch (_: Exception) {
            }
        }

        // updateTunState reads tunDescriptor, so it must run after the swap.
        updateTunState(aliasHandled.applied, aliasHandled.enabled)
        LocalSocks.reset()
        socksPort = 10818
        // The config is rewritten with socksPort just reset to 10818. A null result means the
        // write failed.
        val vpnConf = writeTun2SocksConfig()
        if (vpnConf == null) {
            logError("restartTunnel: config failed", null)
            failTunnel(this, "restartTunnel: tun2socks config failed", "\u274c VPN: config error")
            return
        }

        if (ensureRouteReady(expectedEpoch, "restartTunnel: route changed before tun2socks start", false)) {
            return
        }

        try {
            // tun2socks starts on the new descriptor's fd. The route check after it passes
            // stopTun2socks=true, so a stale epoch also stops the tun2socks just started.
            TunBridge.startService(vpnConf, tunDescriptor!!.fd)
            if (!ensureRouteReady(expectedEpoch, "restartTunnel: route changed during tun2socks start", true)) {
                tunnelRunning = true
                tunStartedAt = System.currentTimeMillis()
                val fullTunnel = lastAppsKey == "FULL_TUNNEL"
                // A FULL_TUNNEL key means no count is shown. Otherwise the count covers the
                // packages accepted, not the ones requested.
                selectedAppCount = if (fullTunnel) 0 else appCount

                statusText = "" + (if (fullTunnel)
                    "\u0432\u0435\u0441\u044c \u0442\u0440\u0430\u0444\u0438\u043a"
                else
                    "$appCount \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439") + ""

                val status = buildStatus()

                try {
                    startForeground(9910, buildNotification(status.title, status.text))
                } catch (error: Exception) {
                    logError("restartTunnel notification update", error)
                }

                try {
                    TunnelLifecycle.afterStart(this)
                } catch (_: Exception) {
                }

                // Probes are rescheduled from zero. The warm-up and the Telegram reset run on
                // daemon threads so they do not hold up the rebuild.
                scheduleProbes()
                log("restartTunnel: OK \u2014 TUN rebuilt tgLanAlias=$tgLanAliasActive")
                resetTelegramStale(packages)
                val thread = Thread(ServiceTask(this, 1))
                thread.isDaemon = true
                thread.name = "tg-warmup"
                thread.start()

                try {
                    AntiblockState.broadcastState(this)
                } catch (_: Exception) {
                }
            }
        } catch (error: Throwable) {
            logError("restartTunnel: tun2socks failed", error)
            failTunnel(this, "restartTunnel: tun2socks start failed", "")
        }
    }

    /**
     * Replaces any posted recovery runnable with a new ServiceTask(this, 0). A negative delay is
     * posted immediately, so -50 ms becomes 0.
     */
    fun scheduleWarmup(
        delayMillis: Long
    ) {
        warmupTask?.let { mainHandler.removeCallbacks(it) }
        val task = ServiceTask(this, 0)
        warmupTask = task
        mainHandler.postDelayed(task, if (delayMillis < 0L) 0L else delayMillis)
    }

    /**
     * Persists the user-stopped flag. startTunnel and the null-intent path read it through
     * AntiblockState.isUserStopped, and any other start clears it.
     */
    fun setUserStopped(stopped: Boolean) {
        try {
            getSharedPreferences("antiblock_vpn_state", 0).edit()
                .putBoolean("user_stopped", stopped).apply()
        } catch (_: Exception) {}
    }

    /**
     * True only with a descriptor that was built for Home Direct, or while the engine is in Home
     * Direct. ensureRouteReady keeps such a descriptor open for a running tunnel when the route
     * goes stale.
     */
    fun hasLiveTunnel(): Boolean = tunDescriptor != null && (homeDirectTun || isHomeDirect())

    /** SOCKS5 CONNECT through the local proxy to check that the target is reachable. */
    fun probeSocks5Proxy(targetHost: String, targetPort: Int, timeoutMs: Int): Boolean {
        try {
            Socket().use { socket ->
                val port = socksPort
                try {
                    // TCP_NODELAY is set before connecting and again after, and failures at either
                    // point are ignored.
                    socket.tcpNoDelay = true
                } catch (_: Throwable) {
                }
                socket.connect(InetSocketAddress("127.0.0.1", port), timeoutMs)
                try {
                    socket.tcpNoDelay = true
                } catch (_: Throwable) {
                }
                socket.soTimeout = timeoutMs
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                // SOCKS5 greeting: version 5, one method, no authentication. Unless the proxy
                // answers with version 5 and method 0, the probe fails.
                output.write(byteArrayOf(5, 1, 0))
                output.flush()
                val method = ByteArray(2)
                if (input.read(method) != 2) return false
                if (method[0].toInt() != 5 || method[1].toInt() != 0) return false

                // The host is sent as a domain name with a one-byte length, so names over 255
                // UTF-8 bytes are refused before anything is sent.
                val target = targetHost.toByteArray(Charsets.UTF_8)
                if (target.size > 255) return false
                val request = ByteArrayOutputStream()
                // CONNECT request: version 5, command 1, reserved 0 and address type 3 (domain
                // name). Then come the length byte, the name, and the port in network byte order,
                // so port 443 becomes 0x01, 0xBB.
                request.write(byteArrayOf(5, 1, 0, 3, target.size.toByte()))
                request.write(target)
                request.write(byteArrayOf((targetPort shr 8).toByte(), targetPort.toByte()))
                output.write(request.toByteArray())
                output.flush()
                // Only the first four reply bytes are read. A reply code of 0 means the proxy
                // reached the target; anything else is a failed probe.
                val reply = ByteArray(4)
                if (input.read(reply) != 4) return false
                if (reply[0].toInt() != 5) return false
                return reply[1].toInt() == 0
            }
        } catch (e: Exception) {
            // Timeouts and refused connections land here. The failure is logged with the target,
            // and the probe reports false.
            log("[WARMUP] $targetHost:$targetPort failed: " + e.javaClass.simpleName + ": " + e.message)
            return false
        }
    }

    /**
     * Cancels and reposts the three probes so repeated calls do not stack duplicates: fast after
     * 15 s, slow after 30 s, network after 60 s.
     */
    fun scheduleProbes() {
        mainHandler.removeCallbacks(networkProbeTask)
        mainHandler.postDelayed(networkProbeTask, 60000L)
        mainHandler.removeCallbacks(fastProbeTask)
        mainHandler.postDelayed(fastProbeTask, 15000L)
        mainHandler.removeCallbacks(slowProbeTask)
        mainHandler.postDelayed(slowProbeTask, 30000L)
    }

    /**
     * Brings the tunnel up for the generation and epoch it is given. It loads tun2socks, builds
     * and establishes the per-app TUN, writes the config and starts tun2socks. It then publishes
     * running state and starts the network monitor, warm-up, failover rearm, prefetch and
     * keep-alive. Each refused step goes through failTunnel, and the route is rechecked before
     * establish, before tun2socks and after its start.
     */
    fun startTunnel(generation: Int, expectedEpoch: Int) {
        // A stale generation or a user stop ends the call silently.
        if (!isCurrentGeneration(generation) || AntiblockState.isUserStopped(this)) return
        // If the given epoch is gone but the engine's current one is ready, a fresh readiness
        // probe picks up the new epoch instead of failing. If neither is ready, the tunnel fails
        // for the given epoch.
        if (!isRouteReady(expectedEpoch)) {
            if (isRouteReady(XrayEngine.routeEpoch.get())) {
                startReadinessProbe("route changed before TUN setup", false)
                return
            }
            failTunnel(this, "Xray route disappeared before TUN setup", "\u274c VPN route is not ready", expectedEpoch)
            return
        }
        // Per-attempt reset of the error text, the failure marker and the disconnect-report flag.
        lastError = ""
        wantsRunning = false
        disconnectReported = false
        try {
            // The service log file is truncated at each start attempt.
            logFile?.writeText("")
        } catch (_: Exception) {}
        try {
            // The notification is shown before the slow steps so the service is in the foreground
            // during setup. A failure is logged and setup continues.
            startForeground(9910, buildNotification("\u0417\u0430\u043f\u0443\u0441\u043a \u0437\u0430\u0449\u0438\u0442\u044b...", ""))
        } catch (error: Exception) {
            logError("startForeground early", error)
        }
        log("Step 1: Loading libhev-socks5-tunnel.so...")
        if (!TunBridge.loadLibrary()) {
            logError("Failed to load library", null)
            failTunnel(this, "tun2socks library missing", "")
            return
        }
        log("Step 1: OK")
        log("Step 2: Loading proxy settings...")
        // The mode preference, default 11, only feeds the log label here; mode 13 is labelled
        // Whitelist.
        val mode = getSharedPreferences("antiblock", 0).getInt("mode", 11)
        proxyAddress = "127.0.0.1"
        LocalSocks.reset()
        socksPort = 10818
        val modeName = when (mode) {
            10 -> ""
            11 -> ""
            12 -> ""
            13 -> "Whitelist"
            else -> "?"
        }
        log("Step 2: OK \u2014 mode=$modeName proxy=$proxyAddress:$socksPort")
        log("Step 3: Building TUN interface...")
        val builder = Builder()
            .setSession("")
            .setMtu(1400)
            .setBlocking(false)
            .addAddress("10.0.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("1.0.0.1")
            .addDnsServer("8.8.8.8")
        val forHomeDirect = isHomeDirect()
        if (!allowIpv4Only(builder, forHomeDirect)) {
            failTunnel(this, "IPv6 fail-closed route setup failed", "\u274c VPN: IPv6 route error")
            return
        }
        // The service's own package is filtered out of the selection, which is only logged. The
        // TUN itself uses tunPackages.
        val selected = AntiblockState.selectedPackages(this).filter { it != packageName }.toSet()
        val tunPackages = AntiblockState.tunPackages(this)
        logTelegramPackages()
        log("[DIAG] Selected apps: " + selected.joinToString())
        log("[DIAG] Effective apps: " + tunPackages.joinToString())
        log("[DIAG] TUN apps: " + tunPackages.joinToString())
        if (AntiblockState.containsTelegram(tunPackages)) {
            log(
                "Telegram TUN mode: Telegram is included in Android VPN" +
                    if (AntiblockState.telegramLanForced(this))
                        " (LAN SOCKS 192.168.1.1:10809 via TUN [APK-TG-LAN-ALIAS-CELL-V2])" else ""
            )
        }
        lastAppsKey = joinPackages(tunPackages)
        if (tunPackages.isEmpty()) {
            failTunnel(this, "No apps selected/effective", "\u26a0 Select an available app")
            return
        }
        if (tunPackages.isEmpty()) {
            failTunnel(
                this,
                "No non-Telegram apps for TUN; refusing full-device VPN",
                "\u26a0 Telegram Stable Mode: enable local SOCKS or select another app"
            )
            return
        }
        val activePackages = linkedSetOf<String>()
        val inactivePackages = linkedSetOf<String>()
        for (packageName in tunPackages) {
            try {
                builder.addAllowedApplication(packageName)
                activePackages += packageName
                log("[DIAG] addAllowedApplication OK: $packageName")
            } catch (_: PackageManager.NameNotFoundException) {
                inactivePackages += packageName
                log("[DIAG] addAllowedApplication missing package: $packageName")
            } catch (error: Exception) {
                log("[DIAG] addAllowedApplication FAILED: " + packageName + "" + error.message)
            }
        }
        pruneSelectedPackages(inactivePackages)
        if (tunPackages.contains("com.google.android.apps.bard") &&
            (!activePackages.contains("com.google.android.apps.bard") ||
                !activePackages.contains("com.google.android.googlequicksearchbox"))
        ) {
            failTunnel(
                this,
                "Gemini dependency group was not fully accepted by addAllowedApplication",
                "\u274c VPN: Gemini requires the installed Google app"
            )
            return
        }
        if (activePackages.isEmpty()) {
            failTunnel(
                this,
                "No selected package accepted by addAllowedApplication",
                "\u274c VPN: selected apps are unavailable"
            )
            return
        }
        AntiblockState.containsTelegram(activePackages)
        log("Step 3: OK \u2014 " + activePackages.size + "")
        val aliasHandled = applyTelegramLanAlias(builder)
        if (ensureRouteReady(expectedEpoch, "route changed before TUN establish", false)) return
        setUnmetered(builder)
        log("Step 4: Establishing TUN...")
        // Unlike restartTunnel, the descriptor is stored as soon as establish returns, even when
        // it is null.
        val descriptor = try {
            builder.establish().also { tunDescriptor = it }
        } catch (error: Exception) {
            logError("TUN establish exception", error)
            updateTunState(false, null)
            failTunnel(this, "TUN establish failed", "")
            return
        }
        if (descriptor == null) {
            updateTunState(false, null)
            failTunnel(this, "VPN permission missing", "\u274c VPN: permission not granted")
            return
        }
        homeDirectTun = forHomeDirect
        updateTunState(aliasHandled.applied, aliasHandled.enabled)
        log("Step 4: OK \u2014 fd=" + tunDescriptor!!.fd + "" + tgLanAliasActive)
        log("Step 5: Writing config...")
        val configPath = writeTun2SocksConfig()
        if (configPath == null) {
            failTunnel(this, "tun2socks config write failed", "\u274c VPN: config error")
            return
        }
        log("Step 5: OK")
        try {
            // The written config is copied into the log, and a read failure is ignored.
            log("Config:\n" + File(configPath).readText())
        } catch (_: Exception) {}
        if (ensureRouteReady(expectedEpoch, "route changed before tun2socks start", false)) return
        log("Step 6: Starting tun2socks (non-blocking)...")
        try {
            TunBridge.startService(configPath, tunDescriptor!!.fd)
            log("")
        } catch (error: Throwable) {
            logError("TProxyStartService failed", error)
            failTunnel(this, "", "")
            return
        }
        if (ensureRouteReady(expectedEpoch, "route changed during tun2socks start", true)) return
        // From here the tunnel counts as running. The crash-guard connect marker set by
        // startReadinessProbe is cleared, so a later crash is not taken for a crash during
        // connect.
        tunnelRunning = true
        try {
            CrashGuard.clearConnectAttempt(this)
        } catch (_: Throwable) {}
        AntiblockState.publishRunning(this, true)
        selectedAppCount = if (lastAppsKey == "FULL_TUNNEL") 0 else activePackages.size
        statusText = "" + (if (lastAppsKey == "FULL_TUNNEL")
            "\u0432\u0435\u0441\u044c \u0442\u0440\u0430\u0444\u0438\u043a"
        else
            activePackages.size.toString() + " \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439") + ""
        try {
            StartupTasks.onVpnRunning(this)
        } catch (_: Exception) {}
        val status = buildStatus()
        val notification = buildNotification(status.title, status.text)
        try {
            startForeground(9910, notification)
        } catch (error: Exception) {
            logError("startForeground update", error)
        }
        try {
            TunnelLifecycle.afterStart(this)
        } catch (_: Exception) {}
        scheduleProbes()
        resetTelegramStale(tunPackages)
        try {
            // writeTun2SocksConfig truncated the native log, so whatever it holds now comes from
            // this tun2socks start.
            val nativeLog = File(filesDir, "tproxy.log").readText().trim()
            if (nativeLog.isNotEmpty()) log("Native after start:\n$nativeLog")
        } catch (_: Exception) {}
        log("VPN RUNNING \u2014 " + activePackages.size + "" + proxyAddress + ":" + socksPort)
        tunStartedAt = System.currentTimeMillis()
        try {
            AntiblockState.broadcastState(this)
        } catch (_: Exception) {}
        // A daemon thread runs SessionJob for this session's TUN package set.
        val sessionThread = Thread(SessionJob(this, tunPackages, 7))
        sessionThread.isDaemon = true
        sessionThread.start()
        // The network monitor is reset before the physical network is read. The default network is
        // used only when it is not a VPN. Otherwise the fallback below picks a non-VPN network
        // with internet, preferring Wi-Fi, and records it with an empty handle and as unvalidated.
        unregisterNetworkMonitor()
        val manager = getSystemService("connectivity") as ConnectivityManager
        val activeNetwork = manager.activeNetwork
        val capabilities = manager.getNetworkCapabilities(activeNetwork)
        if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            networkHandle = networkIdOf(activeNetwork)
            networkType = transportName(capabilities)
            networkValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            networkHandle = ""
            val fallbackManager = getSystemService("connectivity") as ConnectivityManager
            val fallbackCapabilities = fallbackManager.getNetworkCapabilities(fallbackManager.activeNetwork)
            networkType = run {
                if (fallbackCapabilities != null &&
                    !fallbackCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    return@run transportName(fallbackCapabilities)
                }
                // Prefer Wi-Fi among the physical networks with internet access.
                var firstType = "none"
                for (network in fallbackManager.allNetworks) {
                    val networkCapabilities = fallbackManager.getNetworkCapabilities(network)
                    if (networkCapabilities != null &&
                        !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    ) {
                        val type = transportName(networkCapabilities)
                        if (type == "wifi") return@run type
                        if (firstType == "none") firstType = type
                    }
                }
                // Example: cellular followed by Wi-Fi gives wifi, cellular alone gives cell, and
                // no usable network leaves none.
                firstType
            }
            networkValidated = false
        }
        log("Network monitor [$BUILD_TAGS] started: key=$networkHandle type=$networkType validated=$networkValidated")
        // The handle and the transport are remembered joined by a colon.
        RouteSettings.rememberNetworkKey(this, "$networkHandle:$networkType")
        try {
            // Passing null to setUnderlyingNetworks lets the system use its default network as the
            // VPN's underlying network.
            setUnderlyingNetworks(null)
        } catch (error: Exception) {
            log("setUnderlyingNetworks(null) skipped: " + error.message)
        }
        // The callback is kept so unregisterNetworkMonitor can remove it. A registration failure
        // is only logged.
        val callback = DefaultNetworkCallback(this, manager)
        networkCallback = callback
        try {
            manager.registerDefaultNetworkCallback(callback)
        } catch (error: Exception) {
            logError("registerDefaultNetworkCallback", error)
        }
        val warmupThread = Thread(ServiceTask(this, 1))
        warmupThread.isDaemon = true
        warmupThread.name = "tg-warmup"
        warmupThread.start()
        // Post-start work: a failover decision for origin "service start", a whitelist prefetch if
        // network and cooldown allow, and a keep-alive in 15 minutes that replaces any earlier
        // one.
        rearmAutoFailover(this, origin = "service start")
        schedulePrefetch()
        mainHandler.removeCallbacks(keepAliveTask)
        mainHandler.postDelayed(keepAliveTask, 900000L)
    }

    /**
     * Removes the default-network callback if one is registered, then forgets it. A second call
     * only clears the already-null field.
     */
    fun unregisterNetworkMonitor() {
        val callback = networkCallback
        if (callback != null) {
            try {
                (getSystemService("connectivity") as ConnectivityManager).unregisterNetworkCallback(callback)
            } catch (_: Exception) {}
        }
        networkCallback = null
    }

    /**
     * Tears the tunnel down for a stop or for onDestroy. A user stop also stops the engine and
     * interrupts the retry worker; otherwise only this service's route epoch is released. Unlike
     * failTunnel, it keeps no error status unless wantsRunning shows that a failure came first. It
     * also reaps engine sidecars and cancels the notification.
     */
    fun stopTunnel(
        userStop: Boolean
    ) {
        // Both generations are bumped first, so deferred recovery steps and sequenced lane jobs of
        // this session see themselves as stale.
        sessionGeneration.incrementAndGet()
        sequencer.generation.incrementAndGet()
        lanesTask?.let { mainHandler.removeCallbacks(it) }
        lanesTask = null
        readinessProbing = false
        try {
            CrashGuard.clearConnectAttempt(this)
        } catch (_: Throwable) {}
        log("")
        try {
            AutoFailover.disarm()
        } catch (_: Exception) {}
        try {
            SiteTimeoutBypass.cancel()
        } catch (_: Exception) {}
        // A running tunnel reports vpn_disconnect, and disconnectReported prevents a repeat within
        // the same session.
        if (tunnelRunning && !disconnectReported) {
            disconnectReported = true
            try {
                ServerStore.reportEvent("vpn_disconnect")
            } catch (_: Exception) {}
        }

        val wasRunning = tunnelRunning
        tunnelRunning = false

        synchronized(AntiblockState.pingLock) {
            AntiblockState.dnsPingMs = -1L
            AntiblockState.dnsPingAtMs = 0L
            AntiblockState.dnsPingSentAtMs = 0L
            AntiblockState.dnsPingSeq = -1L
        }
        homeTitle = ""
        AntiblockState.publishRunning(this, false)

        // After a failure wantsRunning is true, so the failure's status text stays visible.
        if (!wantsRunning) {
            statusText = ""
        }

        // All periodic tasks are removed so none fires against a stopped tunnel.
        mainHandler.removeCallbacks(networkProbeTask)
        mainHandler.removeCallbacks(fastProbeTask)
        mainHandler.removeCallbacks(slowProbeTask)
        mainHandler.removeCallbacks(keepAliveTask)

        unregisterNetworkMonitor()

        synchronized(stateLock) {
            warmupTask?.let { mainHandler.removeCallbacks(it) }
            warmupTask = null
            pendingRecovery = null
            activeRecovery = null
            tunBusy = false
            restartInProgress = false

            if (!wantsRunning) {
                engineState = "stopped"
            }
        }

        // Same teardown order as failTunnel: beforeStop, tun2socks stop, descriptor close, then
        // afterStop under TunnelLifecycle.lock.
        if (wasRunning) {
            try {
                TunnelLifecycle.beforeStop(this)
            } catch (_: Exception) {
            }
        }
        try {
            TunBridge.stopService()
            log("TProxyStopService OK")
        } catch (error: Throwable) {
            logError("TProxyStopService", error)
        }

        LocalSocks.reset()

        try {
            tunDescriptor?.close()
        } catch (_: Exception) {
        }

        tunDescriptor = null
        tgLanAliasActive = false

        if (wasRunning) {
            try {
                synchronized(TunnelLifecycle.lock) {
                    TunnelLifecycle.afterStop(this)
                }
            } catch (_: Exception) {
            }
        }

        // The epoch is captured before routeEpoch is reset to 0 below.
        val previousEpoch = routeEpoch
        if (userStop) {
            try {
                // A user stop bumps WarpRetryWorker's generation and interrupts its thread before
                // the whole engine is stopped.
                WarpRetryWorker.generation.incrementAndGet()
                WarpRetryWorker.thread?.interrupt()
            } catch (_: Exception) {
            }
            XrayEngine.stopAll()
        } else if (previousEpoch > 0) {
            XrayEngine.releaseEpoch(previousEpoch)
        }
        try {
            // Sidecars are reaped on every stop, user-initiated or not.
            XrayEngine.reapSidecars("" + " [APK-SIDECAR-REAP-V1]")
        } catch (_: Exception) {
        }

        routeEpoch = 0

        try {
            stopForeground(true)
        } catch (_: Exception) {
        }
        // Notification 9910 is also cancelled directly, after leaving the foreground.
        try {
            (getSystemService("notification") as NotificationManager).cancel(9910)
        } catch (_: Exception) {
        }

        log("VPN stopped")

        try {
            AntiblockState.broadcastState(this)
        } catch (_: Exception) {
        }

        stopSelf()
    }

    /** Writes the tun2socks config and returns its path, or null on failure. */
    fun writeTun2SocksConfig(): String? {
        // The native log file is emptied first, and its path goes into the config.
        return try {
            val nativeLogFile = File(filesDir, "tproxy.log")
            try {
                nativeLogFile.writeText("")
            } catch (_: Exception) {
            }
            // The config sets MTU 1400 to match the TUN builders. It points tun2socks at
            // proxyAddress and socksPort as they are at call time, so both fields must be set
            // first.
            val conf = "misc:\n  task-stack-size: 131072\n  log-file: " + nativeLogFile.absolutePath +
                "\n  log-level: error\n  limit-nofile: 65535\n  tcp-buffer-size: 524288\ntunnel:\n  mtu: 1400\nsocks5:\n  port: " +
                socksPort + "\n  address: '" + proxyAddress + "'\n  udp: 'udp'\n  pipeline: false\n"
            val configFile = File(cacheDir, "tproxy.conf")
            // createNewFile does nothing if the file exists, and the stream then overwrites it
            // because append is false.
            configFile.createNewFile()
            FileOutputStream(configFile, false).use {
                it.write(conf.toByteArray(Charsets.UTF_8))
            }

            configFile.absolutePath
        } catch (error: Exception) {
            logError("Config write error", error)

            null
        }
    }

    /**
     * Returns false when the expected epoch is still ready. Otherwise it handles the stale route
     * and returns true, and the caller must stop. It stops tun2socks if asked, and closes the
     * descriptor unless a running tunnel holds a live Home Direct TUN. It then adopts the engine's
     * current epoch and asks for a rebind or a new probe, or fails the tunnel when no epoch is
     * ready.
     */
    fun ensureRouteReady(
        expectedEpoch: Int,
        origin: String,
        stopTun2socks: Boolean
    ): Boolean {
        if (isRouteReady(expectedEpoch)) {
            return false
        }

        if (tunnelRunning) {
            try {
                TunnelLifecycle.beforeStop(this)
            } catch (_: Exception) {
            }
        }

        if (stopTun2socks) {
            try {
                TunBridge.stopService()
            } catch (_: Throwable) {
            }
        }

        if (!tunnelRunning || !hasLiveTunnel()) {
            try {
                tunDescriptor?.close()
            } catch (_: Exception) {
            }
            tunDescriptor = null
            tgLanAliasActive = false
        }

        val currentEpoch = XrayEngine.routeEpoch.get()

        log("$origin: route not ready (expected=$expectedEpoch, current=$currentEpoch)")
        // Example: expected 3, current 4 and ready. routeEpoch becomes 4; a running tunnel queues
        // a rebind, while a starting one restarts the readiness probe.
        if (isRouteReady(currentEpoch)) {
            routeEpoch = currentEpoch

            if (tunnelRunning) {
                requestTunRebind(this, origin)
            } else {
                startReadinessProbe(origin, false)
            }
        } else {
            failTunnel(this, "$origin: Xray route disappeared", "\u274c VPN route is not ready", expectedEpoch)
        }

        return true
    }

    /**
     * Handles an ENGINE_CHANGED intent. The handoff token must exist, be consumed only once, be
     * uncancelled, match the epoch and be within its deadline. Failover is then rearmed and, if
     * needed, a TUN rebind queued. The token is completed with the outcome. Only a fully handled
     * change is acknowledged, and then a token's network candidate that still matches is adopted
     * as the live physical network.
     */
    fun handleEngineChanged(
        expectedEpoch: Int,
        handoffToken: Long,
        exitUri: String,
        reason: String,
        rebindTun: Boolean
    ): Boolean {
        val token = handoffTokens[handoffToken]
        if (handoffToken == 0L || token == null) {
            log("ACTION_ENGINE_CHANGED ignored: missing/late handoff token, epoch=$expectedEpoch")
            return false
        }
        // compareAndSet makes a duplicate delivery of the same token fail here, so only one
        // delivery acts on it.
        if (!token.consumed.compareAndSet(false, true)) {
            log("ACTION_ENGINE_CHANGED ignored: duplicate handoff token, epoch=$expectedEpoch")
            return false
        }

        // The deadline is in elapsedRealtime milliseconds, so wall-clock changes do not move it.
        val candidateValid = token.cancelled.get() == 0 &&
            token.epoch == expectedEpoch &&
            SystemClock.elapsedRealtime() <= token.deadlineMs

        if (!candidateValid) {
            log("ACTION_ENGINE_CHANGED ignored: expired/mismatched token, epoch=$expectedEpoch")
            AntiblockState.completeHandoff(handoffToken, token, false)
            return false
        }

        log("ACTION_ENGINE_CHANGED: $reason, rebind=$rebindTun, epoch=$expectedEpoch")

        // Only a running tunnel whose engine holds this epoch live can take the change. Anything
        // else falls to the stale path at the end.
        if (tunnelRunning && expectedEpoch > 0 && XrayEngine.running && XrayEngine.isEpochLive(expectedEpoch)) {
            routeEpoch = expectedEpoch
            val rearmed = rearmAutoFailover(this, exitUri, reason)

            // A rebuild is needed when asked for, when no descriptor exists, or when the
            // descriptor's Home Direct mode differs from the engine's.
            val needsTunRebuild = rebindTun || tunDescriptor == null || homeDirectTun != isHomeDirect()

            var recoveryQueued = false
            // A successful rearm that needs a rebuild queues a rebind. A successful rearm without
            // a rebuild counts as queued. A failed rearm leaves both false, so the change is not
            // handled.
            if (rearmed && needsTunRebuild) {
                if (tunnelRunning) {
                    recoveryQueued = queueRecovery(
                        RecoveryKind.TUN_REBIND,
                        reason,
                        false,
                        rebindDelayMillis,
                        rebindDelayMillis + rebindWindowMillis,
                        expectedEpoch,
                        null
                    )
                }
            } else {
                recoveryQueued = rearmed
            }

            try {
                refreshNotification()
            } catch (error: Exception) {
                logError("ACTION_ENGINE_CHANGED notification refresh", error)
            }

            // Every condition is checked again after the rearm and queueing, since the tunnel,
            // epoch or token may have changed meanwhile.
            val handled = rearmed &&
                recoveryQueued &&
                tunnelRunning &&
                XrayEngine.running &&
                routeEpoch == expectedEpoch &&
                XrayEngine.isEpochLive(expectedEpoch) &&
                SystemClock.elapsedRealtime() <= token.deadlineMs &&
                token.cancelled.get() == 0
            if (!handled) {
                log("ACTION_ENGINE_CHANGED rejected before ACK: epoch=$expectedEpoch")
            }
            val acknowledged = AntiblockState.completeHandoff(handoffToken, token, handled)
            if (acknowledged && handled) {
                val candidate = token.candidate
                // The candidate match is checked once here, then again under stateLock with a
                // fresh identity before any state changes.
                if (candidate != null) {
                    val identity = AntiblockState.networkIdentity(this)
                    if (tunnelRunning && XrayEngine.running && XrayEngine.isEpochLive(expectedEpoch) &&
                        NetworkTools.matchesHandoff(candidate, expectedEpoch, identity, identity, SystemClock.elapsedRealtime())
                    ) {
                        var accepted = false
                        synchronized(stateLock) {
                            val current = AntiblockState.networkIdentity(this)
                            if (NetworkTools.matchesHandoff(candidate, expectedEpoch, current, current, SystemClock.elapsedRealtime()) &&
                                XrayEngine.isEpochLive(expectedEpoch)
                            ) {
                                handoffConfig = candidate
                                networkHandle = candidate.networkKey
                                networkType = candidate.networkType
                                var validated = false
                                try {
                                    validated = NetworkTools.snapshot(this).validated
                                } catch (_: Exception) {}
                                networkValidated = validated
                                val pending = pendingRecovery
                                // A pending full restart for the same epoch that the live network
                                // now satisfies is downgraded. With rebind requested, it becomes a
                                // TUN_REBIND due now. Otherwise it is dropped, and the state is
                                // set to idle if no recovery is active.
                                if (pending != null && pending.kind == RecoveryKind.FULL_RESTART &&
                                    pending.epoch == expectedEpoch && canLiveHandoff(expectedEpoch, pending.handoff)
                                ) {
                                    if (pending.rebind) {
                                        pendingRecovery = pending.copy(
                                            kind = RecoveryKind.TUN_REBIND,
                                            deadline = SystemClock.elapsedRealtime(),
                                            handoff = null
                                        )
                                        engineState = "queued tun_rebind@$expectedEpoch: live handoff"
                                        scheduleWarmup(0L)
                                    } else {
                                        pendingRecovery = null
                                        warmupTask?.let { mainHandler.removeCallbacks(it) }
                                        warmupTask = null
                                        if (activeRecovery == null) {
                                            engineState = "idle [APK-LIVE-NETWORK-HANDOFF-V1]"
                                        }
                                    }
                                }
                                accepted = true
                            }
                        }
                        if (accepted) {
                            log("Physical network accepted with live handoff epoch=$expectedEpoch [APK-LIVE-NETWORK-HANDOFF-V1]")
                        }
                    }
                }
            }

            return acknowledged && handled
        }
        log("ACTION_ENGINE_CHANGED ignored: stale/non-running route epoch $expectedEpoch")
        AntiblockState.completeHandoff(handoffToken, token, false)
        return false
    }

    /**
     * Builds the notification title and text. DNS bypass short-circuits with its own label.
     * Otherwise the route kind is picked, labels are cleaned of control characters and capped in
     * length, and the app count is added. Finally the home line is put in front, and the DNS label
     * and a recent ping are appended.
     */
    fun buildStatus(): NotificationText {
        if (XrayEngine.isDnsBypass()) {
            val dnsLabel = DnsLabels.labelFor(AntiblockState.dnsMode(this))
            return NotificationText("\ud83d\udfe2 DNS-\u043e\u0431\u0445\u043e\u0434 \u0432\u043a\u043b\u044e\u0447\u0451\u043d", dnsLabel + "")
        }
        val settings = getSharedPreferences("antiblock", 0)
        // Bypass counts as active with mode 13 or with any of the sticky, session or manual-forced
        // flags.
        val bypassActive = settings.getInt("mode", 11) == 13 ||
            settings.getBoolean("bypass_mode_sticky", false) ||
            settings.getBoolean("bypass_session_active", false) ||
            settings.getBoolean("bypass_manual_forced", false)
        val autoFailover = settings.getBoolean("auto_failover", false)
        // Precedence: proxy kind 2 first, then a live chain, then direct or searching. An active
        // bypass without a chain always shows as searching.
        val route = when {
            XrayEngine.proxyKind == 2 -> RouteKind.EXTERNAL_PROXY
            XrayEngine.isChainActive() -> RouteKind.CHAIN
            !bypassActive -> if (!AutoFailover.searching) RouteKind.DIRECT else RouteKind.BYPASS_SEARCH
            else -> RouteKind.BYPASS_SEARCH
        }
        var serverName: String
        try {
            // The server name comes from the stored list by current id. It falls back to the id
            // when the name is blank or reading fails.
            val server = ServerStore.servers().firstOrNull { it.first == ServerStore.currentServerId }
            serverName = server?.second ?: ""
            if (serverName.isBlank()) {
                serverName = ServerStore.currentServerId
            }
        } catch (_: Exception) {
            serverName = ServerStore.currentServerId
        }
        // While searching or on a white hop, the escaped entry text replaces the server label.
        val whiteEntry = route == RouteKind.BYPASS_SEARCH || XrayEngine.isWhiteHopActive()
        if (whiteEntry) {
            serverName = "\u0411\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434"
        }
        val fullTunnel = lastAppsKey == "FULL_TUNNEL"
        var appCount = selectedAppCount
        val ruDirect = XrayEngine.ruDirectReady
        val whiteHop = if (XrayEngine.isWhiteHopActive()) XrayEngine.whiteHopEndpoint else ""
        val ruDirectLabel = ""
        // Control characters become spaces and runs of whitespace collapse to one. The result is
        // trimmed and cut to 28 characters.
        val serverCleaned = Pattern.compile("[\\p{Cntrl}]").matcher(serverName).replaceAll(" ")
        val serverCollapsed = Pattern.compile("\\s{2,}").matcher(serverCleaned).replaceAll(" ")
        var serverLabel = serverCollapsed.trim().take(28)
        if (serverLabel.isBlank()) {
            serverLabel = ""
        }
        val appsText: String
        if (fullTunnel) {
            appsText = "\u0412\u0435\u0441\u044c \u0442\u0440\u0430\u0444\u0438\u043a"
        } else {
            var suffix = ""
            // Negative counts become 0. Worked values: 1 and 21 take the mod10 == 1 branch, and 3
            // and 24 take the 2..4 branch. 11 to 14, and 111 to 114, skip both through the mod100
            // test. 0, 5 and 25 keep the default.
            if (appCount < 0) appCount = 0
            val mod100 = appCount % 100
            val mod10 = appCount % 10
            // Russian plural form for the app count.
            if (11 > mod100 || mod100 >= 15) {
                if (mod10 == 1) {
                    suffix = ""
                } else if (2 <= mod10 && mod10 < 5) {
                    suffix = ""
                }
            }
            appsText = "$appCount $suffix"
        }
        val entryLabel = if (whiteEntry) "\u0411\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434" else serverLabel
        val hopCleaned = Pattern.compile("[\\p{Cntrl}]").matcher(whiteHop).replaceAll(" ")
        val hopCollapsed = Pattern.compile("\\s{2,}").matcher(hopCleaned).replaceAll(" ")
        // The hop endpoint is cleaned like the server name and cut to 72 characters, before the
        // filter below may blank it.
        var hopLabel = hopCollapsed.trim().take(72)
        if (hopLabel.contains('@') || hopLabel.contains("uuid", true) ||
            hopLabel.contains("password", true) || hopLabel.contains("", true)
        ) {
            hopLabel = ""
        }
        var result = when (route) {
            RouteKind.CHAIN -> {
                var title = if (autoFailover && !bypassActive)
                    "\ud83d\udfe3 \u0423\u043c\u043d\u044b\u0439 \u043e\u0431\u0445\u043e\u0434 \u0441\u0440\u0430\u0431\u043e\u0442\u0430\u043b"
                else
                    "\ud83d\udfe3 \u041e\u0431\u0445\u043e\u0434 \u0432\u043a\u043b\u044e\u0447\u0451\u043d"
                title = if (whiteEntry && hopLabel.isNotEmpty()) title + "" + hopLabel else title
                NotificationText(
                    title,
                    if (whiteEntry) {
                        if (hopLabel.isNotEmpty()) entryLabel + "" + hopLabel + "" + appsText else entryLabel + "" + appsText
                    } else {
                        "\u0411\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434 \u2192 " + serverLabel + "" + appsText
                    }
                )
            }
            RouteKind.EXTERNAL_PROXY -> NotificationText(
                "\ud83d\udfe0 \u0412\u043d\u0435\u0448\u043d\u0438\u0439 \u043f\u0440\u043e\u043a\u0441\u0438 \u0432\u043a\u043b\u044e\u0447\u0451\u043d",
                appsText + ""
            )
            RouteKind.BYPASS_SEARCH -> NotificationText(
                if (whiteEntry)
                    "\ud83d\udfe1 \u0418\u0449\u0443 \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434"
                else
                    "\ud83d\udfe1 \u0418\u0449\u0443 \u0431\u0435\u043b\u044b\u0439 \u0432\u0445\u043e\u0434 \u00b7 \u0441\u0435\u0439\u0447\u0430\u0441 " + serverLabel,
                appsText + " \u00b7 \u0420\u0424 \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e: " + (if (ruDirect) "" else ruDirectLabel)
            )
            RouteKind.DIRECT -> NotificationText(
                if (autoFailover && !bypassActive)
                    "\ud83d\udfe2 \u0423\u043c\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u00b7 Auto+DNS"
                else
                    "\ud83d\udfe2 \u041e\u0431\u044b\u0447\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u00b7 " + serverLabel,
                appsText + " \u00b7 \u0420\u0424 \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e: " + (if (ruDirect) "" else ruDirectLabel)
            )
        }
        val home = homeTitle
        val routeText = result.text
        val homeCleaned = Pattern.compile("[\\p{Cntrl}]").matcher(home).replaceAll(" ")
        val homeCollapsed = Pattern.compile("\\s{2,}").matcher(homeCleaned).replaceAll(" ")
        // The home label is cleaned the same way and cut to 48 characters. When present, it
        // becomes the first line above the route text.
        val homeLabel = homeCollapsed.trim().take(48)
        if (homeLabel.isNotEmpty()) {
            val homeLine = homeLabel + ""
            result = result.copy(text = if (!routeText.isBlank()) homeLine + "\n" + routeText else homeLine)
        }
        // The DNS label is the mode's label, except in auto mode, where the first entry of the
        // latest resolver race gives a short name. A failure leaves it blank.
        var dnsLabel = ""
        try {
            if (AntiblockState.dnsServers(this).isEmpty()) {
                dnsLabel = ""
            } else {
                val dnsMode = AntiblockState.dnsMode(this)
                dnsLabel = if (dnsMode == "auto") {
                    val winner = DnsLabels.raceResults.get()?.firstOrNull()
                    if (winner != null) "" + DnsLabels.shortName(DnsLabels.resolverOf(winner)) else DnsLabels.labelFor("auto")
                } else {
                    DnsLabels.labelFor(dnsMode)
                }
            }
        } catch (_: Exception) {}
        var pingMs = -1L
        try {
            val now = System.currentTimeMillis()
            synchronized(AntiblockState.pingLock) {
                val ping = AntiblockState.dnsPingMs
                val measuredAt = AntiblockState.dnsPingAtMs
                // A ping is shown only when it is 1 to 60000 ms and was measured at most 45 s ago.
                // Example: 120 ms measured 30 s ago is shown; measured 50 s ago, it is hidden.
                if (1L <= ping && ping < 60001L && measuredAt > 0L) {
                    val age = now - measuredAt
                    if (age >= 0L && age <= 45000L) {
                        pingMs = ping
                    }
                }
            }
        } catch (_: Exception) {}
        var pingText = ""
        val baseText = result.text
        val parts = ArrayList<String>(2)
        val dnsCleaned = Pattern.compile("[\\p{Cntrl}]").matcher(dnsLabel).replaceAll(" ")
        val dnsCollapsed = Pattern.compile("\\s{2,}").matcher(dnsCleaned).replaceAll(" ")
        var dnsShort = dnsCollapsed.trim().take(28)
        // A DNS label carrying build-marker text is dropped rather than shown.
        if (dnsShort.contains("APK-") || dnsShort.contains("NOTIF-") || dnsShort.contains("BUILD")) {
            dnsShort = ""
        }
        if (dnsShort.isNotEmpty()) parts.add(dnsShort)
        if (1L <= pingMs && pingMs < 60001L) {
            pingText = pingMs.toString() + " ms"
        }
        if (pingText.isNotEmpty()) parts.add(pingText)
        if (parts.isNotEmpty()) {
            val joined = parts.joinToString("")
            result = result.copy(text = if (!baseText.isBlank()) baseText + "" + joined else joined)
        }
        return result
    }

    /**
     * Adds the LAN alias address and route to the builder when NetworkTools says to. The result is
     * (applied, enabled): (false, false) when the alias is off or the decision throws, (true,
     * true) when the address was added, and (true, false) when adding the address threw. A failing
     * route add on its own is tolerated.
     */
    fun applyTelegramLanAlias(
        builder: Builder
    ): LanAliasResult {
        val shouldAdd = try {
            NetworkTools.useTelegramLanAlias(this)
        } catch (error: Exception) {
            logError("Telegram LAN alias decision", error)
            false
        }
        if (!shouldAdd) {
            log("Telegram LAN alias off \u2014 OpenWrt/Wi\u2011Fi gw 192.168.1.1 or not cell [APK-TG-LAN-ALIAS-CELL-V2]")
            return LanAliasResult(false, false)
        }

        return try {
            builder.addAddress("192.168.1.1", 32)
            try {
                builder.addRoute("192.168.1.1", 32)
            } catch (error: Exception) {
                logError("Telegram LAN alias addRoute skipped", error)
            }
            log(
                "Telegram LAN alias on TUN 192.168.1.1/32 Telegram forced=" + AntiblockState.telegramLanForced(this) +
                    " [APK-TG-LAN-ALIAS-CELL-V2/APK-TG-MTPROTO-EXTERNAL-KIND-V1|20261102-TG-CF-RELAY-HOSTS-V4|20261102-APK-TG-NOVPS-FAST-LTE-V1|20261102-APK-TG-NOVPS-LOW-LATENCY-V2|20261102-APK-TG-NOVPS-ROUTE-DECIDE-V3|20261103-APK-TG-NOVPS-WORK-V1|20261103-APK-TG-NOVPS-PATH-RACE-V4|20261103-APK-TG-NOVPS-CF-LTE-WAVE2-V1|20261103-APK-TG-NOVPS-CELL-CF-ONLY-V1|20261103-APK-TG-NOVPS-WIFI-CF-PREFER-V1|20261102-TG-WEB-FAST-CONNECT-V1|20261103-TG-NOVPS-HONEST-ROUTE-V1|20261103-NOVPS-SELECTION-CHURN-V1|20261103-APK-TG-NOVPS-TLS-LAYER-V1|20261104-APK-TG-NOVPS-MEDIA-SPEED-V1|20261104-APK-TG-NOVPS-MEDIA-SPEED-V2|20261104-APK-TG-CELL-MEDIA-FAILFAST-V1|20261104-APK-TG-CELL-WORKER-NOW-V1|20261104-APK-TG-NOVPS-CHAT-PLAIN-V1|20261104-APK-TG-NOVPS-RAW-DC-V1|20261104-APK-TG-DIAL-PACK-V1|20261105-APK-TG-CELL-DNS-FALLBACK-V1|20261102-APK-TG-OPENWRT-192-V1]"
            )
            LanAliasResult(true, true)
        } catch (error: Exception) {
            logError("Telegram LAN alias addAddress skipped", error)
            LanAliasResult(true, false)
        }
    }

    /**
     * A full restart can be skipped only in one case. A proposed network must be given, the tunnel
     * and engine must run with this epoch live, and NetworkTools must match the proposal against
     * the accepted handoffConfig and the current identity.
     */
    fun canLiveHandoff(
        expectedEpoch: Int,
        proposedHandoff: NetworkIdentity?
    ): Boolean {
        if (proposedHandoff != null && tunnelRunning) {
            if (XrayEngine.running &&
                XrayEngine.isEpochLive(expectedEpoch) &&
                NetworkTools.matchesHandoff(
                    handoffConfig,
                    expectedEpoch,
                    proposedHandoff,
                    AntiblockState.networkIdentity(this),
                    SystemClock.elapsedRealtime()
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * VpnService.Builder.setMetered exists from API 29, so older devices skip it. A failure is
     * only logged.
     */
    fun setUnmetered(
        builder: Builder
    ) {
        if (Build.VERSION.SDK_INT < 29) {
            return
        }
        try {
            builder.setMetered(false)
            log("TUN setMetered(false) [20261027-VPN-SET-METERED-FALSE-V1]")
        } catch (error: Exception) {
            logError("setMetered(false) skipped", error)
        }
    }

    /** Polls the local SOCKS greeting until the Xray route answers. */
    fun waitForSocks(origin: String): Boolean {
        // Makes four attempts, 150 ms apart, each with 700 ms connect and read timeouts. A reply
        // of version 5 and method 0 counts as alive. With the engine stopped an attempt fails at
        // once but still waits, and an interrupt during the wait returns false straight away.
        for (attempt in 0 until 4) {
            var socksAlive = false
            if (XrayEngine.running) {
                try {
                    Socket().use { socket ->
                        try {
                            socket.tcpNoDelay = true
                        } catch (_: Throwable) {
                        }
                        socket.connect(InetSocketAddress("127.0.0.1", socksPort), 700)
                        try {
                            socket.tcpNoDelay = true
                        } catch (_: Throwable) {
                        }
                        socket.soTimeout = 700
                        socket.getOutputStream().write(byteArrayOf(5, 1, 0))
                        socket.getOutputStream().flush()
                        val input = socket.getInputStream()
                        socksAlive = input.read() == 5 && input.read() == 0
                    }
                } catch (_: Exception) {
                    socksAlive = false
                }
            }
            if (socksAlive) {
                log("$origin: Xray route and local SOCKS are ready")
                return true
            }
            if (attempt < 3) {
                try {
                    Thread.sleep(150L)
                } catch (_: InterruptedException) {
                    return false
                }
            }
        }

        logError("$origin: Xray route/local SOCKS not ready", null)

        return false
    }

    /**
     * Starts a readiness check on the worker, unless a tunnel already runs or a check is in
     * progress. It marks a connect attempt for CrashGuard, bumps the generation, captures the
     * engine's epoch and shows a checking or restoring notification. These values go to
     * WorkerTask; if the worker refuses the task, the tunnel fails for that epoch.
     */
    fun startReadinessProbe(
        userStatus: String,
        restoring: Boolean
    ) {
        if (tunnelRunning) {
            return
        }

        synchronized(stateLock) {
            if (readinessProbing) {
                log("$userStatus: start readiness probe already in progress")
                return
            }

            readinessProbing = true
        }

        try {
            // commit writes the crash-guard marker synchronously, so it is stored before the
            // connect attempt goes on.
            applicationContext.getSharedPreferences("crash_guard_v1", 0).edit()
                .putBoolean("connect_attempt_inflight", true)
                .putLong("connect_attempt_at_ms", System.currentTimeMillis())
                .commit()
        } catch (_: Throwable) {
        }

        // The new generation invalidates deferred work from the previous attempt.
        val generation = sessionGeneration.incrementAndGet()
        val expectedEpoch = XrayEngine.routeEpoch.get()

        statusText = if (restoring) {
            "\ud83d\udd04 \u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0433\u043e \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f..."
        } else {
            "\ud83d\udd04 \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0433\u043e \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f..."
        }

        try {
            startForeground(9910, buildNotification(statusText, ""))
        } catch (error: Exception) {
            logError("startForeground before route readiness", error)
        }

        try {
            worker.execute(WorkerTask(restoring, this, generation, expectedEpoch, userStatus))
        } catch (_: Throwable) {
            synchronized(stateLock) {
                readinessProbing = false
            }
            // Failure is reported only if no newer attempt has replaced this one.
            if (isCurrentGeneration(generation)) {
                failTunnel(
                    this,
                    "$userStatus: readiness worker unavailable",
                    "\u274c VPN startup failed",
                    expectedEpoch
                )
            }
        }
    }

    /**
     * Builds the ongoing notification. The title is colorized, the details go into expanded text
     * together with the title, and the home label becomes the subtext. A stop action sends a STOP
     * intent to this service, with notification and stop_button as origin and reason.
     */
    fun buildNotification(title: String, details: String): Notification {
        val intent = Intent(this, AntiblockVpnService::class.java)
        intent.action = "com.zalrotec.freeze.antiblock.STOP"
        intent.putExtra("stop_origin", "notification")
        intent.putExtra("stop_reason", "stop_button")
        val stopIntent = PendingIntent.getService(this, 0, intent, 201326592)
        val coloredTitle = colorizeStatus(title)
        val builder = NotificationCompat.Builder(this, "antiblock_vpn")
        builder.setContentTitle("")
        builder.setContentText(coloredTitle)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setOngoing(true)
        builder.addAction(NotificationCompat.Action(0, "\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c", stopIntent))
        val home = homeTitle
        if (!home.isBlank()) {
            builder.setSubText(home)
        }
        if (!details.isBlank()) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(colorizeStatus(title + "\n" + details)))
        }
        return builder.build()
    }

    fun probeTunState() {
        if (tunnelRunning && hasLiveTunnel()) {
            tunDescriptor?.fileDescriptor?.valid()
        }
        AntiblockState.isUserStopped(this)
    }

    /**
     * The alias counts as active only with a descriptor. The observed enabled flag changes only
     * when a descriptor exists and a value is given. Example: a failed establish calls (false,
     * null), which clears the active flag and keeps the last observed value.
     */
    fun updateTunState(aliasApplied: Boolean, aliasEnabled: Boolean?) {
        tgLanAliasActive = aliasApplied && tunDescriptor != null
        if (tunDescriptor != null && aliasEnabled != null) {
            lanAliasEnabled = aliasEnabled
        }
    }

    /**
     * Home Direct builds skip the call and succeed. Otherwise allowFamily(AF_INET) is called, and
     * a throw returns false so the caller fails the tunnel.
     */
    fun allowIpv4Only(builder: Builder, forHomeDirect: Boolean): Boolean {
        if (forHomeDirect) {
            log("IPv6 blocked by the IPv4-only Home Direct VPN [APK-HOME-DIRECT-IPV4-V1]")
            return true
        }
        return try {
            builder.allowFamily(OsConstants.AF_INET)
            log("IPv6: TV IPv4-only VPN allowFamily(AF_INET) [APK-TV-IPV4-ONLY-V1]")
            true
        } catch (error: Exception) {
            logError("TV allowFamily(AF_INET) failed", error)
            false
        }
    }

    /** Queues or merges a recovery job for the given route epoch. */
    fun queueRecovery(
        kind: RecoveryKind,
        reason: String,
        preserveAutoRun: Boolean,
        minimumDelay: Long,
        maximumDelay: Long,
        expectedEpoch: Int,
        proposedHandoff: NetworkIdentity?
    ): Boolean {
        // Nothing is queued without a running tunnel, or for an epoch of 0 or below.
        if (!tunnelRunning || expectedEpoch <= 0) return false
        val now = SystemClock.elapsedRealtime()
        val generation = sessionGeneration.get()
        var accepted = false
        var alreadyLive = false
        synchronized(stateLock) {
            // Under stateLock, the request must still match the running tunnel, the generation
            // read above, this service's epoch and a live engine epoch. A rebind also needs
            // isRouteReady.
            if (tunnelRunning && generation == sessionGeneration.get() && routeEpoch == expectedEpoch &&
                XrayEngine.isEpochLive(expectedEpoch) &&
                (kind != RecoveryKind.TUN_REBIND || isRouteReady(expectedEpoch))
            ) {
                // A full restart that the live network already satisfies is accepted without
                // queueing anything.
                if (kind == RecoveryKind.FULL_RESTART && canLiveHandoff(expectedEpoch, proposedHandoff)) {
                    accepted = true
                    alreadyLive = true
                } else {
                    val deadline = now + (if (minimumDelay < 0L) 0L else minimumDelay)
                    val pending = pendingRecovery
                    val task: RecoveryTask
                    // A pending task for the same epoch and generation is merged rather than
                    // replaced.
                    if (pending != null && pending.epoch == expectedEpoch && pending.generation == generation) {
                        val mergedKind = if (pending.kind != RecoveryKind.FULL_RESTART && kind != RecoveryKind.FULL_RESTART) {
                            RecoveryKind.TUN_REBIND
                        } else {
                            RecoveryKind.FULL_RESTART
                        }
                        // When a pending rebind is upgraded to a full restart, the deadline moves
                        // out to at least restartDelayMillis; otherwise the earlier deadline wins.
                        // Example with now = 0: a pending rebind due at 250 plus a new full
                        // restart with minimum 2000 gives 2000. Two rebinds due at 250 and 400
                        // give 250.
                        val mergedDeadline = if (pending.kind != RecoveryKind.FULL_RESTART && mergedKind == RecoveryKind.FULL_RESTART) {
                            now + maxOf(minimumDelay, restartDelayMillis)
                        } else {
                            minOf(pending.deadline, deadline)
                        }
                        // The reason follows the request whose kind won the merge.
                        val mergedReason = if (kind == mergedKind) reason else pending.reason
                        val id = recoveryIdCounter.incrementAndGet()
                        val mergedPreserve = pending.preserveAuto || preserveAutoRun
                        val pendingFull = pending.kind == RecoveryKind.FULL_RESTART
                        val pendingHandoff = pending.handoff
                        val newFull = kind == RecoveryKind.FULL_RESTART
                        var mergedHandoff: NetworkIdentity? = null
                        // A handoff survives only if each full-restart side carries one. A pending
                        // rebind plus a new full restart with handoff H keeps H. A pending full
                        // restart without a handoff clears it, whatever comes next.
                        if ((!pendingFull || pendingHandoff != null) && (!newFull || proposedHandoff != null)) {
                            if (newFull) {
                                mergedHandoff = proposedHandoff
                            } else if (pendingFull) {
                                mergedHandoff = pendingHandoff
                            }
                        }
                        // Once a rebind was asked for, the merged task keeps rebind set, which
                        // handleEngineChanged relies on when downgrading.
                        val mergedRebind = pending.rebind || kind == RecoveryKind.TUN_REBIND
                        task = RecoveryTask(
                            id, mergedKind, expectedEpoch, generation, mergedReason,
                            mergedPreserve, mergedDeadline, mergedHandoff, mergedRebind
                        )
                    } else {
                        val id = recoveryIdCounter.incrementAndGet()
                        task = RecoveryTask(
                            id, kind, expectedEpoch, generation, reason,
                            preserveAutoRun, deadline, proposedHandoff, kind == RecoveryKind.TUN_REBIND
                        )
                    }
                    // The task is published, the engine state records its kind, epoch and reason,
                    // and warmupTask is posted for the remaining delay, clamped to at least 0.
                    pendingRecovery = task
                    engineState = "queued " + task.kind.name.lowercase() + "@" + task.epoch + ": " + task.reason.take(120)
                    val delay = task.deadline - now
                    scheduleWarmup(if (delay < 0L) 0L else delay)
                    accepted = true
                    alreadyLive = false
                }
            }
        }
        if (!accepted) {
            log("Recovery rejected: stale kind=$kind epoch=$expectedEpoch reason=$reason")
            return false
        }
        if (alreadyLive) {
            log("Recovery skipped: physical network already live-proved epoch=$expectedEpoch [APK-LIVE-NETWORK-HANDOFF-V1]")
            return true
        }
        // Only a real queueing hands the maximum delay to AutoFailover as a deadline.
        AutoFailover.scheduleRecoveryDeadline(maximumDelay, reason)
        log("Recovery queued: kind=$kind epoch=$expectedEpoch preserveAuto=$preserveAutoRun reason=$reason")
        return true
    }

    /**
     * Publishes the instance and marks the state idle with the build markers. It registers the
     * notification channel on API 26 and up, then opens the log file with rotation and a session
     * header.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        engineState = "idle [$BUILD_TAGS]"
        tunBusy = false
        if (Build.VERSION.SDK_INT >= 26) {
            com.google.android.material.appbar.a_2.e()
            val channel = com.google.android.material.appbar.a_2.b()
            com.google.android.material.appbar.a_2.h(channel)
            com.google.android.material.appbar.a_2.w(channel)
            (getSystemService("notification") as NotificationManager).createNotificationChannel(channel)
        }
        val file = File(filesDir, "vpn_log.txt")
        logFile = file
        try {
            val previous = File(filesDir, "vpn_log.prev.txt")
            // Rotate the log once it grows past 512 KiB.
            if (file.isFile && file.length() > 524288L) {
                try {
                    if (previous.exists()) previous.delete()
                } catch (_: Exception) {}
                try {
                    // The current log becomes the previous one, replacing any older previous file,
                    // and the new session appends to a fresh file.
                    file.renameTo(previous)
                } catch (_: Exception) {}
            }
            file.appendText(
                "\n\u2550\u2550\u2550\u2550\u2550\u2550 \u0421\u0415\u0421\u0421\u0418\u042f " +
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()) + ""
            )
        } catch (_: Exception) {}
        log("\u25b6 \u0421\u0415\u0420\u0412\u0418\u0421 \u0421\u041e\u0417\u0414\u0410\u041d build=$BUILD_TAGS")
    }

    /**
     * Withdraws the instance, fails every open handoff token, stops the tunnel without stopping
     * the engine, and shuts the worker down. Only after super.onDestroy does it release each latch
     * whose ticket came with a STOP intent, so a waiting caller resumes once the service is gone.
     */
    override fun onDestroy() {
        val wasRunning = tunnelRunning
        log(
            "\u25a0 \u0421\u0415\u0420\u0412\u0418\u0421 \u041e\u0421\u0422\u0410\u041d\u041e\u0412\u041b\u0415\u041d (onDestroy) running=" +
                wasRunning + "" + XrayEngine.describe()
        )
        if (instance === this) {
            instance = null
            for ((key, value) in handoffTokens.entries.toList()) {
                AntiblockState.completeHandoff(key, value, false)
            }
        }
        stopTunnel(false)
        try {
            worker.shutdownNow()
        } catch (_: Exception) {}
        super.onDestroy()
        while (true) {
            // The loop ends when the ticket queue is empty. A ticket without a latch is skipped.
            val ticket = stopTickets.poll() ?: return
            @Suppress("UNCHECKED_CAST")
            val latches = stopLatches.h as LinkedHashMap<Long, CountDownLatch>
            val latch: CountDownLatch?
            synchronized(latches) {
                latch = latches.remove(ticket)
            }
            latch?.countDown()
        }
    }

    /**
     * A revoked VPN permission is handled like a user stop: the stop is persisted, auto-start is
     * disabled, and the engine is stopped along with the tunnel.
     */
    override fun onRevoke() {
        log("")
        setUserStopped(true)
        try {
            AutoStart.disable()
        } catch (_: Exception) {}
        stopTunnel(true)
        stopSelf()
    }

    /**
     * Dispatches on the intent action: STOP, ENGINE_CHANGED, POLICY_CHANGED, STATUS_REFRESH,
     * ROUTE_FAILURE, TRANSPORT_RESTART, LANE_RELOAD, RESTART_APPS, a null intent from a system
     * restart, and any other start. STOP, a live route failure, and refused recreates or always-on
     * starts return START_NOT_STICKY; the rest return START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.STOP") {
            // A positive ticket is queued so onDestroy can release its latch.
            val ticket = intent.getLongExtra("tv_stop_ticket", 0L)
            if (ticket > 0L) {
                stopTickets.add(ticket)
            }
            val stopOrigin = intent.getStringExtra("stop_origin")
            val stopReason = intent.getStringExtra("stop_reason")
            val summary = "origin=" + NetworkTools.sanitizeOrigin(stopOrigin) +
                " reason=" + NetworkTools.sanitizeReason(stopReason)
            log(
                "\u25a0 \u041e\u0421\u0422\u0410\u041d\u041e\u0412\u041a\u0410 (ACTION_STOP) " + summary + "" +
                    XrayEngine.describe() + " [APK-STOP-ORIGIN-DIAG-V1]"
            )
            // wantsRunning false lets stopTunnel reset the status. The session and manual-forced
            // bypass flags are cleared so the next start begins without them.
            wantsRunning = false
            setUserStopped(true)
            try {
                AutoStart.disable()
            } catch (_: Exception) {}
            try {
                getSharedPreferences("antiblock", 0).edit()
                    .putBoolean("bypass_session_active", false)
                    .putBoolean("bypass_manual_forced", false)
                    .apply()
            } catch (_: Exception) {}
            stopTunnel(true)
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.ENGINE_CHANGED") {
            val exitUri = intent.getStringExtra("exit_uri") ?: ""
            val reasonExtra = intent.getStringExtra("reason") ?: ""
            val reason = if (reasonExtra.isBlank()) "engine changed" else reasonExtra
            // rebind_tun defaults to true, so a missing extra asks for a rebuild.
            val rebind = intent.getBooleanExtra("rebind_tun", true)
            handleEngineChanged(
                intent.getIntExtra("route_epoch", 0),
                intent.getLongExtra("handoff_token", 0L),
                exitUri,
                reason,
                rebind
            )
            return START_STICKY
        }
        if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.POLICY_CHANGED") {
            var reason = intent.getStringExtra("reason") ?: ""
            if (reason.isBlank()) {
                reason = "bypass policy changed"
            }
            val rebind = intent.getBooleanExtra("rebind_tun", true)
            log("ACTION_POLICY_CHANGED: $reason, rebind=$rebind")
            // Only a running tunnel reacts. The retry worker is cancelled, failover is rearmed
            // with the reason as origin, and the notification is refreshed. A rebind is queued
            // when asked for or when no descriptor exists.
            if (tunnelRunning) {
                WarpRetryWorker.generation.incrementAndGet()
                try {
                    WarpRetryWorker.thread?.interrupt()
                } catch (_: Exception) {}
                rearmAutoFailover(this, origin = reason)
                refreshNotification()
                if (rebind || tunDescriptor == null) {
                    requestTunRebind(this, reason)
                }
            }
        } else {
            if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.STATUS_REFRESH") {
                refreshNotification()
                return START_STICKY
            }
            if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.ROUTE_FAILURE") {
                var reason = intent.getStringExtra("reason") ?: ""
                if (reason.isBlank()) {
                    reason = "route owner failure"
                }
                val epoch = intent.getIntExtra("route_epoch", 0)
                log("ACTION_ROUTE_FAILURE: $reason, epoch=$epoch")
                // Only a failure for a live epoch tears the tunnel down. A report for an older
                // epoch is ignored.
                if (tunnelRunning && epoch > 0 && XrayEngine.isEpochLive(epoch)) {
                    failTunnel(
                        this,
                        reason,
                        "\u274c \u0417\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d",
                        epoch
                    )
                    return START_NOT_STICKY
                }
                log("ACTION_ROUTE_FAILURE ignored: stale route epoch $epoch")
                return START_STICKY
            }
            if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.TRANSPORT_RESTART") {
                var reason = intent.getStringExtra("reason") ?: ""
                if (reason.isBlank()) {
                    reason = "transport recovery"
                }
                val epoch = intent.getIntExtra("route_epoch", 0)
                // A transport restart needs the epoch to be both this service's and live in the
                // engine.
                if (tunnelRunning && epoch > 0 && routeEpoch == epoch && XrayEngine.isEpochLive(epoch)) {
                    log("ACTION_TRANSPORT_RESTART: $reason, epoch=$epoch")
                    requestFullRestart(this, reason, epoch)
                    return START_STICKY
                }
                log("ACTION_TRANSPORT_RESTART ignored: stale route epoch $epoch")
                return START_STICKY
            }
            if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.LANE_RELOAD") {
                val reasonExtra = intent.getStringExtra("reason") ?: ""
                val reason = if (reasonExtra.isBlank()) "per-app lanes" else reasonExtra
                log("ACTION_LANE_RELOAD: $reason [APK-ROUTE-HOTAPPLY-V1]")
                // Reasons starting with site-timeout-bypass belong to SiteTimeoutBypass. It is
                // told SKIPPED on the rule-refresh path, and when no tunnel runs.
                val siteTimeout = reason.startsWith("site-timeout-bypass")
                if (intent.getBooleanExtra("refresh_ru_rules", false)) {
                    if (siteTimeout) {
                        SiteTimeoutBypass.finish(BypassOutcome.SKIPPED)
                    }
                    // With a rule refresh, a sequenced job with ready and done steps replaces any
                    // pending lane task and is posted 300 ms later. The bumped sequencer
                    // generation gives the job its id.
                    if (tunnelRunning) {
                        val generation = sessionGeneration.get()
                        val onReady = LaneReloadStep(this, generation, 0)
                        val onDone = LaneReloadStep(this, generation, 1)
                        val jobId = sequencer.generation.incrementAndGet()
                        val job = SequencedJob(sequencer, jobId, onReady, onDone)
                        lanesTask?.let { mainHandler.removeCallbacks(it) }
                        val task = q_2(this, 5, job)
                        lanesTask = task
                        mainHandler.postDelayed(task, 300L)
                        return START_STICKY
                    }
                } else {
                    if (tunnelRunning) {
                        // Without a refresh, the reload runs on the worker with the current
                        // generation and epoch.
                        worker.execute(WorkerTask(this, sessionGeneration.get(), siteTimeout, routeEpoch, reason))
                        return START_STICKY
                    }
                    if (siteTimeout) {
                        SiteTimeoutBypass.finish(BypassOutcome.SKIPPED)
                        return START_STICKY
                    }
                }
            } else if (intent != null && intent.action == "com.zalrotec.freeze.antiblock.RESTART_APPS") {
                // Example: the same app key 60 s after the TUN came up is ignored under the 120 s
                // cooldown. A changed key, or the same key after 150 s, queues a rebind.
                val now = System.currentTimeMillis()
                val appsKey = joinPackages(AntiblockState.tunPackages(this))
                val sinceStart = now - tunStartedAt
                if (restartInProgress) {
                    log("ACTION_RESTART_APPS: ignored \u2014 restart already in progress")
                    return START_STICKY
                }
                if (appsKey == lastAppsKey && sinceStart < restartCooldownMillis) {
                    log("ACTION_RESTART_APPS: ignored \u2014 app list unchanged, cooldown " + sinceStart + "" + restartCooldownMillis + "")
                    return START_STICKY
                }
                // restartInProgress is set before queueing and cleared again if the rebind is
                // refused.
                restartInProgress = true
                log("ACTION_RESTART_APPS: queued serialized TUN rebuild")
                if (!requestTunRebind(this, "selected app list changed")) {
                    restartInProgress = false
                    return START_STICKY
                }
            } else if (intent == null) {
                // A recreate after the user stopped the VPN, or after a crash during connect,
                // stops instead of reconnecting.
                if (AntiblockState.isUserStopped(this)) {
                    log("onStartCommand: null-intent recreate, \u043d\u043e \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0432\u044b\u043a\u043b\u044e\u0447\u0430\u043b VPN \u2014 \u043d\u0435 \u0441\u0442\u0430\u0440\u0442\u0443\u044e")
                    stopSelf()
                    return START_NOT_STICKY
                }
                if (CrashGuard.crashedDuringConnect) {
                    log("onStartCommand: null-intent recreate \u043f\u043e\u0441\u043b\u0435 \u043a\u0440\u0430\u0448\u0430 \u043a\u043e\u043d\u043d\u0435\u043a\u0442\u0430 \u2014 \u0430\u0432\u0442\u043e-\u0440\u0435\u0441\u0442\u0430\u0440\u0442 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d [20261103-APK-FIX-CRASH-LOOP-V2]")
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Otherwise a stopped service restores through a readiness probe, marked as
                // restoring when the engine is not running.
                if (!tunnelRunning) {
                    startReadinessProbe("null-intent restore", !XrayEngine.running)
                    return START_STICKY
                }
            } else {
                // Any other start clears the user-stopped flag.
                setUserStopped(false)
                // android.net.VpnService is the platform's service-interface action, used when the
                // system itself starts the VPN, such as for always-on. After a crash during
                // connect, such a start is skipped.
                if (intent.action == "android.net.VpnService" && !tunnelRunning) {
                    if (CrashGuard.crashedDuringConnect) {
                        log("always-on start \u043f\u043e\u0441\u043b\u0435 \u043a\u0440\u0430\u0448\u0430 \u043a\u043e\u043d\u043d\u0435\u043a\u0442\u0430 \u2014 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d [20261103-APK-FIX-CRASH-LOOP-V2]")
                        stopSelf()
                        return START_NOT_STICKY
                    }
                    startReadinessProbe("always-on start", !XrayEngine.running)
                    return START_STICKY
                }
                // A trusted Wi-Fi start is recorded, and failover is settled for it.
                if (intent.getBooleanExtra("fromTrustedWifi", false)) {
                    AntiblockState.markTrustedWifiStart()
                    try {
                        AutoFailover.settleTrustedWifi()
                    } catch (_: Exception) {}
                    log("fromTrustedWifi=true \u2014 skip failover settle/sidecar/CHAIN and network-restart for 12000ms")
                }
                // The waiting start latch is released in both cases; when no tunnel runs, only
                // after the probe has been started.
                if (tunnelRunning) {
                    startLatch.getAndSet(null)?.countDown()
                } else {
                    startReadinessProbe("explicit start", false)
                    startLatch.getAndSet(null)?.countDown()
                }
            }
        }
        return START_STICKY
    }

    /**
     * Ends a recovery pass, but only when it is the active one. Success for the current generation
     * marks the state idle; otherwise it is marked error, unless wantsRunning keeps the failure's
     * state. If another recovery is pending while the tunnel runs, it is scheduled 500 ms later.
     * An engine check is then posted when the generation is current and a TUN exists.
     */
    fun finishRecovery(task: RecoveryTask, success: Boolean) {
        synchronized(stateLock) {
            val active = activeRecovery
            if (active == null || active.id != task.id) return
            activeRecovery = null
            tunBusy = false
            restartInProgress = false
            engineState = when {
                success && isCurrentGeneration(task.generation) ->
                    "idle after " + task.kind.name.lowercase()
                wantsRunning -> engineState
                else -> "error after " + task.kind.name.lowercase()
            }
            log(
                "Recovery complete: id=${task.id} kind=${task.kind} " +
                    "epoch=${task.epoch} success=$success reason=${task.reason}"
            )
            if (tunnelRunning && pendingRecovery != null) {
                engineState = "queued after " + task.kind.name.lowercase()
                scheduleWarmup(500L)
            }
        }
        val currentGeneration = isCurrentGeneration(task.generation)
        val running = tunnelRunning
        val hasTun = tunDescriptor != null
        if (currentGeneration && running && hasTun) {
            mainHandler.post(EngineCheckTask(this, task.generation, true, "recovery-complete " + task.id, 0))
        }
    }

    fun isCurrentGeneration(generation: Int): Boolean = sessionGeneration.get() == generation

    fun isGenerationCurrent(generation: Int): Boolean = isCurrentGeneration(generation)

    fun scheduleRecovery(delayMillis: Long) = scheduleWarmup(delayMillis)

    /**
     * One recovery pass on the worker: RecoveryTask2 tears the TUN down and hands on to the main
     * thread, where the pass ends in [finishRecovery]; the queue stays claimed until then.
     */
    fun executeRecovery(task: RecoveryTask) {
        RecoveryTask2(kotlin.jvm.internal.Ref.ObjectRef<Any?>().apply { element = task }, this).run()
        // After the worker step, this waits up to readyTimeoutMillis, polling every 20 ms, until
        // finishRecovery clears activeRecovery for this task. Meanwhile the worker cannot start
        // another pass.
        val deadline = System.currentTimeMillis() + readyTimeoutMillis
        while (synchronized(stateLock) { activeRecovery?.id == task.id } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L)
        }
    }

    fun onRecoveryDone(task: RecoveryTask, ok: Boolean) = finishRecovery(task, ok)

    fun isRecoveryCurrent(generation: Int): Boolean = isCurrentGeneration(generation)

    var activeRouteId: Int
        get() = routeEpoch
        set(value) { routeEpoch = value }

    /**
     * A failure reported by a recovery goes through failTunnel for its epoch.
     */
    fun reportRecoveryFailure(reason: String, epoch: Int, userStatus: String) = failTunnel(this, reason, userStatus, epoch)

    /** Set when a passive reconnect stopped on a quota error and should resume after the next recovery. */
    @Volatile @JvmField var passiveResumeAfterQuota = false
    @Volatile @JvmField var warpResumeAfterPreserve = false
    @Volatile @JvmField var suppressPassiveAutoResumeRemaining = 0
    @Volatile @JvmField var activeProxyProviderId = ""
    @Volatile @JvmField var flowBindOverride = ""
    @Volatile @JvmField var pendingKey: String? = null

    fun setFlowBindOverride(value: String) {
        flowBindOverride = value
    }

    /**
     * Passive resume is a full restart for the current epoch.
     */
    fun attemptPassiveResume() = requestFullRestart(this, "passive quota resume", currentRouteEpoch())

    fun awaitLocalSocks(origin: String): Boolean = waitForSocks(origin)

    fun probeSocks(targetHost: String, targetPort: Int, timeoutMs: Int): Boolean =
        probeSocks5Proxy(targetHost, targetPort, timeoutMs)

    fun warmupConnect(targetHost: String, targetPort: Int, timeoutMs: Int): Boolean =
        probeSocks5Proxy(targetHost, targetPort, timeoutMs)

    /**
     * An epoch counts as ready only when it is positive and the engine runs. In Home Direct only
     * the engine's active link is checked, not the epoch number; otherwise the engine must hold
     * the epoch live. Example: epoch 0 is never ready.
     */
    fun isRouteReady(epoch: Int): Boolean {
        if (epoch > 0 && XrayEngine.running) {
            if (isHomeDirect()) {
                return XrayEngine.activeUri == "localhome://direct"
            }
            if (XrayEngine.isEpochLive(epoch)) {
                return true
            }
        }
        return false
    }

    fun resetTelegramStale(
        packages: Set<String>
    ) {
        // Telegram packages are those with telegram in the name, case-insensitive, plus three
        // forks named explicitly.
        val telegramPackages = packages.filter { packageName ->
            packageName.contains("telegram", ignoreCase = true) ||
                packageName == "org.thunderdog.challegram" ||
                packageName == "tw.nekomimi.nekogram" ||
                packageName == "nekox.messenger"
        }

        if (telegramPackages.isEmpty()) return
        val now = System.currentTimeMillis()
        val elapsed = now - lastTelegramResetMillis
        // Debounce example: a previous reset 12 s ago skips this one. The first reset, with the
        // time still 0, is never debounced.
        if (lastTelegramResetMillis != 0L && elapsed < 30000L) {
            log(
                "Telegram reset debounced: \u043f\u0440\u043e\u0448\u043b\u043e " + elapsed +
                    "\u043c\u0441 \u0438\u0437 30000\u043c\u0441 \u043c\u0438\u043d\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0438\u043d\u0442\u0435\u0440\u0432\u0430\u043b\u0430"
            )
            return
        }
        lastTelegramResetMillis = now
        // The reset runs on a daemon thread named tg-stale-reset and is handed the filtered
        // packages.
        val thread = Thread(q_2(this, 4, telegramPackages))
        thread.isDaemon = true
        thread.name = "tg-stale-reset"
        thread.start()
    }

    /**
     * Writes to Logcat at info level and appends to the service log file. File errors are ignored,
     * and before onCreate sets logFile only Logcat gets the line.
     */
    fun log(message: String) {
        Log.i(TAG, message)
        try {
            val time = SimpleDateFormat("", Locale.getDefault()).format(Date())
            logFile?.appendText("$time $message\n")
        } catch (_: Exception) {}
    }

    /**
     * Also records the message in lastError, with the throwable's message added. The file entry
     * includes at most 500 characters of the stack trace.
     */
    fun logError(message: String, error: Throwable?) {
        Log.e(TAG, message, error)
        var trace = ""
        lastError = message + if (error != null) ": " + error.message else ""
        try {
            val time = SimpleDateFormat("", Locale.getDefault()).format(Date())
            val file = logFile
            if (file != null) {
                if (error != null) {
                    val writer = StringWriter()
                    val printer = PrintWriter(writer)
                    error.printStackTrace(printer)
                    printer.flush()
                    trace = "\n  " + writer.toString().take(500)
                }
                file.appendText(time + "" + message + trace + "\n")
            }
        } catch (_: Exception) {}
    }

    fun logTelegramPackages() {
        try {
            // Double-checked lazy fill: the volatile cache is read without locking, then again
            // under cacheLock, so the refresh runs once even with concurrent callers.
            val telegramPackages = telegramPackagesCache ?: synchronized(cacheLock) {
                telegramPackagesCache ?: run {
                    AntiblockState.refreshTelegramPackages(this)
                    AntiblockState.telegramPackages(this).also { telegramPackagesCache = it }
                }
            }

            for (entry in telegramPackages.entries) {
                log("TELEGRAM_PACKAGE: pkg=" + entry.first + ", label=" + entry.second)
            }
        } catch (error: Exception) {
            log("logTelegramPackages failed: " + error.message)
        }
    }

    /**
     * Starts a background whitelist prefetch when the network suits and the cooldown has passed.
     * Usable Wi-Fi or unmetered paths qualify, and so does validated cellular. Batch size and
     * cooldown follow the path: unmetered gets 15 items every 15 minutes, cellular 10 every 10
     * minutes, and a boosted state cuts either cooldown to 5 minutes.
     */
    fun schedulePrefetch() {
        val networkState = NetworkTools.snapshot(this)
        val transport = networkState.transport
        if (!networkState.usable) {
            WhitelistPrefetch.log("SERVICE", "skip_network", -1L, transport, 0L)
            return
        }
        val unmeteredPath = transport == "wifi" || transport == "" || networkState.unmetered
        if (!unmeteredPath && (transport != "cell" || !networkState.validated)) {
            WhitelistPrefetch.log("SERVICE", "skip_network", -1L, transport, 0L)
            return
        }
        var boosted = false
        try {
            boosted = WhitelistPrefetch.isBoosted(this)
        } catch (_: Exception) {}

        val prefs = getSharedPreferences("antiblock", 0)
        val now = System.currentTimeMillis()
        val batchSize = if (unmeteredPath) 15 else 10
        val cooldown = if (boosted) 300000L else if (unmeteredPath) 900000L else 600000L
        // Example: on validated cellular, not boosted, a prefetch 8 minutes ago means this one is
        // skipped. On Wi-Fi after 16 minutes, it starts.
        val sinceLast = now - prefs.getLong("whitelist_prefetch_at", 0L)
        if (sinceLast < cooldown) {
            WhitelistPrefetch.log("SERVICE", "skip_cooldown", sinceLast, transport, cooldown)
            return
        }
        if (!prefetchBusy.compareAndSet(false, true)) {
            WhitelistPrefetch.log("SERVICE", "skip_busy", sinceLast, transport, cooldown)
            return
        }
        WhitelistPrefetch.log("SERVICE", "start", sinceLast, transport, cooldown)
        // The timestamp is saved before the thread starts, so the cooldown counts from this
        // attempt even if the prefetch itself fails.
        prefs.edit().putLong("whitelist_prefetch_at", now).apply()
        val thread = Thread(PrefetchTask(unmeteredPath, this, boosted, batchSize, 0), "")
        thread.isDaemon = true
        thread.start()
    }
}

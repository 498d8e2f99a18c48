/*
 * Bundles many small background jobs into one Runnable: the integer f picks a branch of run, and g
 * and h are cast to that branch's inputs, so each caller must pass exactly the pair of types its
 * branch expects or run fails with a ClassCastException. The branches cover capturing results into
 * shared holders (AtomicReference, Ref.ObjectRef, StringBuilder, deque), draining a process's
 * output, showing toasts, handing queued work to the VPN service's executor, resetting Telegram's
 * session after the tunnel starts, and a route health probe that checks one platform per run.
 * Several branches swallow exceptions, so a failing job leaves its holder unchanged instead of
 * ending its thread.
 */
package androidx.activity

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Typeface
import android.net.Network
import android.widget.Toast
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.remote.WidgetVpnConnectActivity
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import app.vpn.AntiblockUtils
import app.vpn.ApkRouteProbe
import app.vpn.ChatPlatform
import app.vpn.DiagnosticReport
import app.vpn.HealthSample
import app.vpn.TvLayeredDiagnostic
import app.vpn.RouteManager
import app.vpn.RouteMode
import app.vpn.SmartDns
import app.vpn.TelegramNovpsProbe
import app.vpn.VpnState

/** Runs one of several small tasks; [f] selects which one, [g] and [h] carry its inputs. */
class q_2(
    @JvmField val g: Any?,
    @JvmField val f: Int,
    @JvmField val h: Any?
) : Runnable {

    /**
     * Shorthand for branch 9: the holder g receives the task's return value when the task finishes
     * without throwing.
     */
    constructor(g: AtomicReference<Any?>, task: () -> Any?) : this(g, 9, task)

    override fun run() {
        when (f) {
            0 -> {
                val owner = g as f.k_2
                val checkpoint = h as f0_2

                val save = owner.f_3
                save.a(h_2(checkpoint, owner))
            }
            1 -> {
                val owner = g as d0.b_2
                val typeface = h as Typeface

                owner.j(typeface)
            }
            2 -> {
                val owner = g as f.p_2
                val tail = h as Runnable

                // The tail runnable runs first, and owner.a() is called afterwards even when tail
                // throws, because that call sits in finally.
                try {
                    tail.run()
                } finally {
                    owner.a()
                }
            }
            3 -> {
                val output = g as AtomicReference<Any?>
                val network = h as Network

                // Resolves the host through the given network and stores the addresses as a Set,
                // so duplicate answers collapse; if the query throws, output is never set and the
                // exception reaches the thread.
                output.set(SmartDns.addresses(SmartDns.query(network, "8.8.8.8", "chatgpt.com")).toSet())
            }
            4 -> {
                val svc = g as AntiblockVpnService
                val allPkgs = h as ArrayList<String>

                try {
                    // The 800 ms pause comes before the reset; if the service stopped in the
                    // meantime or the thread was interrupted, the reset is abandoned.
                    Thread.sleep(800)
                    if (!AntiblockVpnService.running) return
                } catch (e: InterruptedException) {
                    return
                } catch (e: Exception) {
                    svc.log("Telegram reset unavailable: ${e.message}")
                    return
                }

                var socksAlive = false

                try {
                    // Checks that the local SOCKS port accepts a connection within 800 ms; use
                    // closes the socket whether the connect succeeds or fails.
                    Socket().use { sock ->  sock.connect(InetSocketAddress("127.0.0.1", svc.socksPort), 800) }
                    socksAlive = true
                } catch (t: Exception) {
                    socksAlive = false
                }

                if (!socksAlive) {
                    // Zeroes the service's telegramResetAt and logs the skip instead of restarting
                    // apps whose traffic the proxy cannot carry yet.
                    svc.telegramResetAt = 0L
                    svc.log("Telegram reset skipped: SOCKS ${svc.socksPort} not reachable yet")
                    return
                }

                try {
                    val am = svc.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

                    var dpmResetDone = false

                    // A device owner can suspend/unsuspend the packages for a full restart.
                    try {
                        val dpm = svc.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                        val adminComponent = ComponentName("com.zalrotec.freeze", "com.zalrotec.freeze.admin.AdminReceiver")

                        // Only a device-owner app reaches the suspend path; otherwise dpmResetDone
                        // stays false and the kill fallback below runs.
                        if (dpm.isDeviceOwnerApp(svc.getPackageName())) {
                            val pkgsArray = allPkgs.toTypedArray()
                            dpm.setPackagesSuspended(adminComponent, pkgsArray, true)
                            try {
                                // Unsuspending sits in finally, so packages are not left suspended
                                // if the sleep is interrupted. That InterruptedException is then
                                // caught as an Exception below, which skips dpmResetDone and sends
                                // control to the fallback.
                                Thread.sleep(400)
                            } finally {
                                dpm.setPackagesSuspended(adminComponent, pkgsArray, false)
                            }
                            dpmResetDone = true

                            svc.log("Telegram stale-session reset: DPM suspend/unsuspend ${allPkgs.joinToString()} — full restart")
                        }
                    } catch (e: Exception) {
                        dpmResetDone = false

                        svc.log("Telegram DPM reset unavailable (${e.javaClass.simpleName}), falling back")
                    }

                    // Without a device-owner restart, killBackgroundProcesses is tried for each
                    // package, and a failure on one package does not stop the rest.
                    if (!dpmResetDone) {
                        for (pkg in allPkgs) {
                            try {
                                am.killBackgroundProcesses(pkg)

                                svc.log("Telegram stale-session reset: killBackgroundProcesses($pkg) — will reconnect via tunnel")
                            } catch (e: Exception) {
                                svc.log("Telegram reset failed for $pkg: ${e.message}")
                            }
                        }
                    }

                    // After another 800 ms, warmup targets are probed through SOCKS with 1800 ms
                    // each, stopping at the second success; for example, with five targets where
                    // the first two succeed, tried is 2 and the log marks an early exit.
                    run {
                        Thread.sleep(800)
                        val warmup = AntiblockVpnService.telegramWarmupTargets()
                        var ok = 0
                        var tried = 0
                        for ((host, port) in warmup) {
                            tried++
                            if (svc.probeSocks(host, port, 1800)) ok++
                            if (ok >= 2) break
                        }
                        val earlyStop = tried < warmup.size
                        svc.log("[WARMUP] Telegram post-reset SOCKS warmup: ok=$ok (попыток $tried из ${warmup.size}${if (earlyStop) ", ранний выход" else ""})")
                    }

                } catch (e: InterruptedException) {
                } catch (t: Exception) {
                    // Any other failure during the reset or warmup is logged once; an interruption
                    // ends the branch silently.
                    svc.log("Telegram reset unavailable: ${t.message}")
                }
            }
            5 -> {
                val svc = g as AntiblockVpnService
                val job = h as Runnable

                // Clears the pending slot before submitting, and drops the job when the executor
                // is already shut down rather than handing it to a pool that would reject it.
                svc.pendingWork = null
                val pool = svc.executor
                if (!pool.isShutdown) pool.execute(job)
            }
            6 -> {
                val context = g as Context
                val mode = h as RouteMode

                try {
                    // Starts the no-VPS path only when the route is not VPS-only, the user wants
                    // no-VPS, and its probe has not yet reported ready.
                    if (RouteManager.currentMode(context) != RouteMode.VPS_ONLY &&
                        AntiblockUtils.isNoVpsWanted(context) &&
                        !TelegramNovpsProbe.ready.get()
                    ) {
                        AntiblockUtils.startNoVps(context)
                    }

                    // Discord and YouTube stay in the list whether or not they are enabled; other
                    // platforms count only when RouteManager reports them enabled. Duplicate
                    // routes are kept, so a platform listed twice gets more turns.
                    val active = RouteManager.routes(context)
                        .map { it.platform }
                        .filter {
                            it == ChatPlatform.DISCORD ||
                                it == ChatPlatform.YOUTUBE ||
                                RouteManager.isEnabled(context, it)
                        }

                    val transports = LinkedHashMap<ChatPlatform, HealthSample>()

                    // With no active platform, transports stays empty and only the VPS part is
                    // recorded. Otherwise the shared rotation counter chooses the index through
                    // floorMod, which stays in range even after the counter wraps negative: with
                    // three active platforms, counter 7 picks index 1 and counter -1 picks index
                    // 2.
                    if (active.isNotEmpty()) {
                        // Probe one platform per run, rotating through the active ones.
                        val one = active[Math.floorMod(ApkRouteProbe.rotation.getAndIncrement(), active.size)]

                        val sample = when (one) {
                            ChatPlatform.TELEGRAM -> {
                                // Telegram is not probed over the network: it counts as healthy
                                // only when the stored enabled flag and the no-VPS ready flag are
                                // both true, a running no-VPS path is stopped when they are not,
                                // and a success reports latency 0.
                                val ok = context
                                    .getSharedPreferences("telegram_novps_v1", Context.MODE_PRIVATE)
                                    .getBoolean("enabled_v1", false) &&
                                    TelegramNovpsProbe.ready.get()
                                if (!ok && AntiblockUtils.isNoVpsRunning(context)) {
                                    AntiblockUtils.stopNoVps(context)
                                }

                                HealthSample(ok, if (ok) 0L else null)
                            }

                            ChatPlatform.DISCORD -> {
                                // Discord and YouTube are checked by a host probe, and latency is
                                // kept only on success, so a failed sample carries null.
                                val r = ApkRouteProbe.probeHost(context, "gateway.discord.gg")
                                HealthSample(
                                    r.ok,
                                    if (r.ok) r.latencyMs else null
                                )
                            }

                            ChatPlatform.YOUTUBE -> {
                                val r = ApkRouteProbe.probeHost(context, "redirector.googlevideo.com")
                                HealthSample(
                                    r.ok,
                                    if (r.ok) r.latencyMs else null
                                )
                            }

                            else -> {
                                val url = when (one) {
                                    ChatPlatform.TELEGRAM -> "https://web.telegram.org/"
                                    ChatPlatform.INSTAGRAM -> "https://www.instagram.com/"
                                    ChatPlatform.DISCORD -> "https://discord.com/api/v9/gateway"
                                    ChatPlatform.YOUTUBE -> "https://www.youtube.com/generate_204"
                                    ChatPlatform.OPENAI -> "https://chatgpt.com/"
                                    ChatPlatform.GEMINI -> "https://gemini.google.com/"
                                    ChatPlatform.CLAUDE -> "https://claude.ai/"
                                    ChatPlatform.NOTION -> "https://www.notion.so/"
                                    ChatPlatform.WHATSAPP -> "https://web.whatsapp.com/"
                                    ChatPlatform.GROK -> "https://grok.com/"
                                    ChatPlatform.COPILOT -> "https://copilot.microsoft.com/"
                                }

                                // Other platforms pass a fixed 10815 where the VPS probe passes
                                // the live proxyPort, with a 3200 ms limit instead of 2500.
                                val r = ApkRouteProbe.probeUrl(url, 10815, 3200)
                                HealthSample(
                                    r.ok,
                                    if (r.ok) r.latencyMs else null
                                )
                            }
                        }

                        transports[one] = sample
                    }

                    val vps: HealthSample?
                    val vpsTrace: String
                    // VPS health is skipped (null) in no-VPS mode, when the VPN is stopped, or
                    // when transport 2 points at the selected local proxy endpoint; in that case
                    // the trace names the mode.
                    if (mode == RouteMode.NO_VPS ||
                        (
                            VpnState.isStopped() ||
                                (
                                    VpnState.transport == 2 &&
                                        VpnState.selectedEndpoint == "localproxy://selected"
                                    )
                            )
                    ) {
                        vps = null
                        vpsTrace = "vps=n/a(mode=${mode.name})"
                    } else {
                        // Otherwise the witness URL is fetched through the current proxy port
                        // within 2500 ms, and the witness value from the probe goes into the
                        // trace.
                        val r = ApkRouteProbe.probeUrl(
                            "https://vps-witness.example/",
                            VpnState.proxyPort(),
                            2500
                        )
                        vps = HealthSample(
                            r.ok,
                            if (r.ok) r.latencyMs else null
                        )
                        vpsTrace = "vps=witness:${r.witness}"
                    }

                    // Records the VPS sample, which may be null, together with at most one
                    // transport sample and a label that ends with the trace.
                    RouteManager.recordProbe(
                        context,
                        vps,
                        transports,
                        "bounded local/VPS probe " +
                            "[20261102-APK-AUTO-ROUTE-PROBE-V1" +
                            "|20261103-NOVPS-VPS-WITNESS-V1" +
                            "|20261103-DISCORD-NOVPS-NO-SELFLOCK-V1" +
                            "|20261103-YT-NOVPS-NO-SELFLOCK-V1] " +
                            vpsTrace
                    )
                } finally {
                    // Releasing the busy flag in finally lets the next probe start even if this
                    // one threw.
                    ApkRouteProbe.busy.set(false)
                }
            }
            7 -> {
                val process = g as Process
                val output = h as StringBuilder

                try {
                    // Reads the process output line by line until the stream ends; any error stops
                    // the reading quietly and keeps the lines already appended.
                    process.inputStream.bufferedReader().forEachLine { line ->
                        output.appendLine(line)
                    }
                } catch (e: Throwable) {
                }
            }
            8 -> {
                val holder = g as Ref.ObjectRef<String>
                val network = h as Network

                // Stores a short status: the address count followed by the first address, a
                // no-record text for UnknownHostException, or the exception's class name for any
                // other failure.
                holder.element = try {
                    val addrs = DiagnosticReport.resolve(network, "ya.ru")
                    "ответ ${addrs.size} адр." + (addrs.firstOrNull()?.hostAddress?.let { " ($it)" } ?: "")
                } catch (e: UnknownHostException) {
                    "NXDOMAIN / нет записи"
                } catch (e: Exception) {
                    "ошибка ${e.javaClass.simpleName}"
                }
            }
            9 -> {
                val ref = g as AtomicReference<Any?>
                val task = h as () -> Any?

                try {
                    // If the task throws, the reference keeps whatever it held before.
                    ref.set(task.invoke())
                } catch (t: Throwable) {
                }
            }
            10 -> {
                val caller = g as Context
                val message = h as String

                try {
                    // Shown through the application context; any exception while showing the toast
                    // is ignored.
                    Toast.makeText(caller.applicationContext, message, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                }
            }
            11 -> {
                val job = g as Runnable
                val done = h as AtomicInteger

                try {
                    job.run()
                } finally {
                    // The permit is released whether job completes or throws.
                    TvLayeredDiagnostic.releaseIfLast(done)
                }
            }
            12 -> {
                val proc = g as Process
                val sink = h as ConcurrentLinkedDeque<String>

                try {
                    // Lines go into a concurrent deque, so another thread can read them while the
                    // process is still writing.
                    proc.inputStream.bufferedReader().forEachLine { line ->
                        sink.add(line)
                    }
                } catch (e: Exception) {}
            }
            13 -> {
                val activity = g as WidgetVpnConnectActivity
                val message = h as String

                try {
                    val appCtx = activity.applicationContext
                    // The connect and the toast share one try, so a failing connect skips the
                    // toast, while closeWidget after the try runs either way.
                    RouteManager.connect(appCtx)
                    Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                }

                activity.closeWidget()
            }
            14 -> {
                val appCtx = g as Context
                val activity = h as WidgetVpnConnectActivity

                // Unlike branch 13, nothing here catches exceptions, so a failing connect or toast
                // skips closeWidget.
                RouteManager.connect(appCtx)
                Toast.makeText(appCtx, "369 SeCuRe: подключение…", Toast.LENGTH_SHORT).show()
                activity.closeWidget()
            }
        }
    }
}

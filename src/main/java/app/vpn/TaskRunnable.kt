/*
 * One Runnable carries either a DNS probe or an update-check follow-up, chosen by the constructor
 * and stored in mode. Both constructors put their arguments into the same four untyped fields, and
 * run casts them back by mode, so each field's meaning depends on the constructor used. The probe
 * appends one RawHit to a shared list; the follow-up checks that the activity is alive and allowed
 * to proceed before acting on the outcome.
 */
package app.vpn

import android.net.Network
import android.widget.Toast
import app.vpn.SmartDns.filterPublic
import app.vpn.SmartDns.query as queryDns
import app.tv.ui.StatusToastHandler
import app.vpn.SmartDns.filterPublic
import app.vpn.SmartDns.query as queryDns
import com.zalrotec.freeze.tv.TvMainActivity
import f.h_2
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

internal class TaskRunnable : Runnable {
        private val mode: Int
        private val target: Any?
        private val address: Any?
        private val providerId: Any?
        private val output: Any?

        constructor(network: Network?, ip: String, results: MutableList<RawHit>, providerId: String) {
            // Probe layout: target is the network, address the resolver IP, output the result
            // list.
            mode = 0
            target = network
            address = ip
            output = results
            this.providerId = providerId
        }

        constructor(
            activityRef: WeakReference<TvMainActivity>,
            dialogRef: WeakReference<h_2>,
            activity: TvMainActivity,
            outcomeRef: Ref.ObjectRef<InstallOutcome>
        ) {
            // Follow-up layout: target and address are weak references, providerId the activity,
            // output the outcome holder.
            mode = 1
            target = activityRef
            address = dialogRef
            providerId = activity
            output = outcomeRef
        }

        override fun run() {
            when (mode) {
                0 -> {
                    val network = target as Network?
                    val ip = address as String
                    @Suppress("UNCHECKED_CAST")
                    val results = output as MutableList<RawHit>
                    val provider = providerId as String
                    val startNanos = System.nanoTime()
                    // Queries the resolver at ip over the given network for the first hostname,
                    // and for the second only if filterPublic finds no address in the first
                    // answer.
                    var addresses = queryDns(network, ip, "chatgpt.com")
                    if (filterPublic(addresses).isEmpty()) addresses = queryDns(network, ip, "claude.ai")
                    // Latency covers both queries when the fallback ran; the stored addresses are
                    // the unfiltered answer of the last query.
                    results.add(RawHit(provider, ip, (System.nanoTime() - startNanos) / 1_000_000L, addresses))
                    return
                }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    val activityRef = target as WeakReference<TvMainActivity>
                    @Suppress("UNCHECKED_CAST")
                    val dialogRef = address as WeakReference<h_2>
                    @Suppress("UNCHECKED_CAST")
                    val outcomeRef = output as Ref.ObjectRef<InstallOutcome>
                    // Stops if the activity was collected, is finishing or destroyed, so no UI
                    // work runs on a dead activity.
                    val activity = activityRef.get() ?: return
                    if (activity.isFinishing || activity.isDestroyed) return
                    val dialog = dialogRef.get()
                    // Dismiss errors are swallowed so the rest of the follow-up still runs.
                    dialog?.let { d -> try { d.dismiss() } catch (_: Throwable) {} }
                    // Clears pendingDialog only if it is still this same object, leaving a newer
                    // one in place.
                    if (activity.pendingDialog === dialog) {
                        activity.pendingDialog = null
                    }
                    activity.refreshState()
                    // Outcome handling runs only after refreshState and only when canProceed
                    // allows it.
                    if (!activity.canProceed()) return
                    // The outcome is read when run executes, so a value set into the holder after
                    // posting is seen.
                    var cmd: InstallOutcome? = outcomeRef.element
                    when (cmd) {
                        InstallOutcome.READY_TO_INSTALL -> {
                            TvMainActivity.updateStatusText = "Проверено — открываю установку…"
                            activity.refreshState()
                            UpdateChecker.promptInstall(activity, StatusToastHandler(activity, 1))
                        }
                        InstallOutcome.ALREADY_RUNNING -> {
                            // Duration 0 is Toast.LENGTH_SHORT; the 1 used below is LENGTH_LONG.
                            Toast.makeText(
                                activity,
                                "Загрузка обновления уже идёт",
                                0
                            ).show()
                        }
                        InstallOutcome.ALREADY_LATEST -> {
                            Toast.makeText(
                                activity,
                                "Уже последняя версия",
                                1
                            ).show()
                        }
                        else -> {
                            // Any other outcome, including null, shows the current status text as
                            // a long toast.
                            Toast.makeText(activity, TvMainActivity.updateStatusText, 1).show()
                        }
                    }
                }
            }
        }
    }

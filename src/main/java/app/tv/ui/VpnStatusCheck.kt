/*
 * Settles one VPN connection attempt, identified by vpnId, and updates the activity's status. It
 * does nothing unless that attempt is still current. It ends the attempt at once if the local port
 * is dead. If the tunnel is connected and ready, it shows a status chosen by exit health;
 * otherwise it shows a failure reason.
 */
package app.tv.ui

import android.util.Log
import app.vpn.AuthHelper
import app.vpn.ProbeSummary
import app.vpn.TunnelMonitor
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.tv.TvMainActivity
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

// Итог попытки подключения VPN: по состоянию туннеля и проверке выхода обновляет статус
// на экране (или сообщает причину неудачи), затем завершает попытку.
class VpnStatusCheck(
    private val activity: TvMainActivity,
    private val vpnId: Long,
    private val checkHealth: Boolean,
    private val port: Int,
    private val health: TunnelHealth,
    private val stats: ProbeSummary?,
    private val tunUp: Ref.BooleanRef,
    private val socksUp: Ref.BooleanRef,
) : () -> Unit {
    override operator fun invoke() {
        val o = activity
        // Checks from an earlier attempt are dropped here, so a late result cannot overwrite a
        // newer attempt's status, and finishAttempt is not called for them.
        if (o.isCurrentAttempt(vpnId)) {
            // A port of 0 or less skips the liveness probe. When the port is down, the attempt
            // ends with no status change and no refresh.
            if (checkHealth && port > 0 && !TunnelMonitor.isPortAlive(port)) {
                o.finishAttempt(vpnId)
            } else {
                // Success requires checkHealth as well as both the service and monitor flags. When
                // checkHealth is false, the failure branch always runs.
                if (checkHealth && AntiblockVpnService.connected && TunnelMonitor.ready) {
                    o.markConnected()
                    // Each listed health value sets both title and text after statusPrefix; any
                    // other value keeps the previous status but still refreshes and reports the
                    // connection.
                    when (health) {
                        TunnelHealth.HEALTHY -> {
                            o.setStatusTitle(o.statusPrefix() + " \u2022 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e")
                            o.setStatusText("\u2705 \u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e! " + AntiblockVpnService.statusText)
                        }

                        TunnelHealth.PARTIAL -> {
                            o.setStatusTitle(o.statusPrefix() + " \u2022 \u0432\u044b\u0445\u043e\u0434 \u0447\u0430\u0441\u0442\u0438\u0447\u043d\u044b\u0439")
                            val i = stats
                            // With no stats both counts fall back to 0, so the text shows 0/0.
                            val successes = i?.successes ?: 0
                            val total = i?.total ?: 0
                            o.setStatusText(
                                "VPN \u0432\u043a\u043b\u044e\u0447\u0451\u043d, \u0432\u044b\u0445\u043e\u0434 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442 \u0447\u0430\u0441\u0442\u0438\u0447\u043d\u043e (" + successes + "/" + total + ")"
                            )
                        }

                        TunnelHealth.UNRESPONSIVE -> {
                            o.setStatusTitle(o.statusPrefix() + " \u2022 \u0432\u044b\u0445\u043e\u0434 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d")
                            val i2 = stats
                            val total2 = i2?.total.toString()

                            o.setStatusText(
                                "\u0422\u0443\u043d\u043d\u0435\u043b\u044c \u0432\u043a\u043b\u044e\u0447\u0451\u043d. \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 HTTPS \u0447\u0435\u0440\u0435\u0437 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0432\u044b\u0445\u043e\u0434 \u043d\u0435 \u043f\u0440\u043e\u0448\u043b\u0430 (0/" + total2 + ")."
                            )
                        }

                        TunnelHealth.UNKNOWN -> {
                            o.setStatusTitle(o.statusPrefix() + " \u2022 \u0432\u044b\u0445\u043e\u0434 \u043d\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d")
                            o.setStatusText("VPN \u0432\u043a\u043b\u044e\u0447\u0451\u043d, \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0432\u044b\u0445\u043e\u0434 \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c")
                        }

                        else -> {
                        }
                    }
                    Log.i(
                        "TvMainActivity",
                        "exit health=" + health + " [TV-EXIT-HEALTH-V4|TV-VPS3-BAN-FALLBACK-V2|TV-SOCKS-EGRESS-YT-V1|TV-ORPHAN-PROBE-STOP-V1|TV-HTTPS-EGRESS-STATUS-V1]"
                    )
                    o.refreshUi()
                    o.onVpnConnected()
                    // A failure while reporting the connect event is ignored and does not affect
                    // the rest of this path.
                    try {
                        AuthHelper.reportEvent("vpn_connect")
                    } catch (e: Throwable) {
                    }
                    // TvActionTask with code 21 runs on a new thread named tv-heartbeat-now, so
                    // this callback does not wait for it.
                    thread(name = "tv-heartbeat-now") { TvActionTask(o, 21)() }
                } else {
                    var k2 = AntiblockVpnService.statusText
                    val k3 = AntiblockVpnService.errorText
                    // A TUN that is up while SOCKS is down overrides the service text. Otherwise
                    // an empty status falls back to the error text, and then to a fixed hint.
                    if (tunUp.element && !socksUp.element) {
                        k2 =
                            "TUN \u0435\u0441\u0442\u044c, SOCKS/Xray \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442 [TV-SOCKS-VERIFY-V1]"
                    } else if (k2.length <= 0) {
                        k2 =
                            if (k3.length > 0) k3 else "\u0418\u043d\u0444\u043e \u2192 \u00ab\u041f\u043e\u043b\u043d\u0430\u044f \u0434\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430 \u2192 VPS\u00bb"
                    }
                    // This path calls neither markConnected nor onVpnConnected.
                    o.setStatusText("\u274c VPN \u043d\u0435 \u043f\u043e\u0434\u043d\u044f\u043b\u0441\u044f: " + k2)
                    o.setStatusTitle(o.statusPrefix() + " \u2022 \u043d\u0435 \u043f\u043e\u0434\u043d\u044f\u043b\u0441\u044f")
                    o.refreshUi()
                }
                // Reached on both success and failure, so each current attempt that passed the
                // port check is finished here once.
                o.finishAttempt(vpnId)
            }
        }
    }
}

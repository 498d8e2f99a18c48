/*
 * Runs one of several background jobs for a connection request, chosen by `kind`. Kinds 0–2 only
 * report whether the request has gone stale. Kind 3 refreshes the server link and hands a fresh
 * server list to a fallback run on the UI thread. Kind 4 sends a pairing request carrying a stored
 * device id. Any other kind waits for the tunnel and the local SOCKS port, probes reachability,
 * grades tunnel health and posts the status. Results reach the UI only through `postToUi` or
 * `runOnUiThread`, and the final post happens only while `requestId` is still current.
 */
package app.tv.ui

import android.content.Context
import android.os.Build
import app.vpn.AuthHelper
import app.vpn.EgressProbe
import app.vpn.TvPairingLambda
import app.vpn.VpnState
import com.zalrotec.freeze.remote.AntiblockVpnService
import com.zalrotec.freeze.tv.TvMainActivity
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

internal class ConnectionCheckTask(
    private val activity: TvMainActivity,
    private val requestId: Long,
    private val kind: Int,
) : () -> Any {
  override fun invoke(): Any {
    when (kind) {
      // Kinds 0 and 2 return true when the request was superseded or the thread was interrupted,
      // while kind 1 ignores interruption.
      0 -> return !activity.isRequestCurrent(requestId) || Thread.currentThread().isInterrupted
      1 -> return !activity.isRequestCurrent(requestId)
      2 -> return !activity.isRequestCurrent(requestId) || Thread.currentThread().isInterrupted
      3 -> {
        try {
          // A failed refresh is swallowed so the fallback still runs, and a throwing
          // `getServerList` yields an empty list.
          AuthHelper.refreshVlessLink(activity, null)
        } catch (e: Throwable) {}
        val freshSl =
            runCatching { AuthHelper.getServerList() }
                .getOrDefault(emptyList())
        val fallback = ConnectionFallbackTask(requestId, activity, freshSl)
        // The activity state is checked again inside the posted block, because the activity may
        // finish before the UI thread runs it.
        if (!activity.isFinishing && !activity.isDestroyed) {
          activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) fallback()
          }
        }
      }
      4 -> {
        val devPrefs = activity.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE)
        // The id is created once as "TV-" plus the first 24 hex characters of a dash-free UUID (27
        // characters), and `commit` writes it synchronously so later calls reuse it.
        val devId =
            devPrefs.getString("tv_device_id", "").orEmpty().ifBlank {
              ("TV-" +
                  UUID.randomUUID()
                      .toString()
                      .replace("-", "")
                      .take(24))
                  .also { devPrefs.edit().putString("tv_device_id", it).commit() }
            }
        val js =
            JSONObject()
                .put("device_id", devId)
                .put(
                    "device_name",
                    "Android TV ${Build.MANUFACTURER} ${Build.MODEL}"
                        .trim(),
                )
                .toString()
        val resp = TvMainActivity.postJson(activity, TvMainActivity.apiBaseUrl(activity) + "/new", js)
        // `json` is null when there was no response or the body is not valid JSON, but the raw
        // `resp` is still passed on.
        val json = if (resp == null) null else runCatching { JSONObject(resp) }.getOrNull()
        activity.postToUi(TvPairingLambda(activity, requestId, json, resp))
      }
      else -> {
        val HEALTH_EXPECTED = 1
        val svcUp = Ref.BooleanRef()
        val socksUp = Ref.BooleanRef()
        // Wait up to 8 s for both the VPN tunnel and the local SOCKS port to come up.
        val deadline = System.currentTimeMillis() + 8_000L
        // The loop polls every 75 ms, so there are at most about 106 rounds before the deadline.
        while (System.currentTimeMillis() < deadline) {
          try {
            Thread.sleep(75L)
          } catch (e: InterruptedException) {
            // An interrupt stops the wait early, and `started` then reflects only what was seen so
            // far.
            break
          }
          if (AntiblockVpnService.tunnelUp) {
            svcUp.element = true
          }
          if (VpnState.proxyRunning) {
            val port =
                try {
                  VpnState.socksPort()
                } catch (e: Exception) {
                  // `continue` skips the rest of this round, so `socksUp` is not set this time.
                  continue
                }
            try {
              Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 400) }
            } catch (e: Exception) {
              continue
            }
            socksUp.element = true
            // The loop exits early only once both flags are set, so a SOCKS port that comes up
            // first keeps it polling for the tunnel.
            if (svcUp.element) break
          }
        }
        val started = svcUp.element && socksUp.element
        if (activity.isRequestCurrent(requestId)) {
          val mySession = VpnState.sessionId.get()
          val reach =
              if (started && mySession > 0 && VpnState.isActiveSession(mySession)) {
                val reachable =
                    AntiblockVpnService.tunnelUp && VpnState.proxyRunning
                if (reachable) {
                  runCatching { EgressProbe.probeReachability(VpnState.socksPort()) }
                      .getOrNull()
                } else null
              } else null
          val reachHealth = reach?.successes
          val reachExpected = if (reach != null) HEALTH_EXPECTED else null
          val reachTotal = reach?.total
          // As an example, with total 3 and expected 1, 1 success gives HEALTHY and 0 gives
          // UNRESPONSIVE, while a total of 0 gives UNKNOWN.
          val health =
              if (reachHealth == null ||
                  reachExpected == null ||
                  reachTotal == null ||
                  reachTotal <= 0 ||
                  reachExpected !in 1..reachTotal ||
                  reachHealth !in 0..reachTotal)
                  TunnelHealth.UNKNOWN
              else
                  when {
                    reachHealth >= reachExpected -> TunnelHealth.HEALTHY
                    reachHealth > 0 -> TunnelHealth.PARTIAL
                    else -> TunnelHealth.UNRESPONSIVE
                  }
          // The check is repeated because the probe can take long enough for a newer request to
          // replace this one.
          if (activity.isRequestCurrent(requestId)) {
            activity.postToUi(VpnStatusCheck(
                    activity,
                    requestId,
                    started,
                    VpnState.socksPort(),
                    health,
                    reach,
                    svcUp,
                    socksUp,
                ),
            )
          }
        }
      }
    }
    return Unit
  }
}

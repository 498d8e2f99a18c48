/*
 * Callable that runs WhitelistProbe.socksHttpProbe for one target's host and path. It passes the
 * index, the fixed value 10818, the deadline and the callback, and returns the probe's result.
 */
package app.vpn

import androidx.emoji2.text.r_2
import java.util.concurrent.Callable

internal class TargetCall(
    private val target: ProbeTarget2,
    private val index: Int,
    private val deadline: Long,
    private val callback: r_2
) : Callable<ProbeOut> {
    override fun call(): ProbeOut {
        val t = target
        return WhitelistProbe.socksHttpProbe(t.host, t.path, index, 10818, deadline, callback)
    }
}

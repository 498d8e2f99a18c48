/*
 * A Callable that probes one URL through DiagnosticReport.probeUrl and returns the probe row. Kind
 * 0 uses the physical lane, and any other kind uses the XRAY_SOCKS lane, so only 0 selects the
 * direct path.
 */
package app.vpn

import android.content.Context
import java.util.concurrent.Callable

class LaneHttpProbeTask(private val kind: Int, private val context: Context, private val label: String, private val url: String) : Callable<DiagnosticReport.ProbeRow> {
    override fun call(): DiagnosticReport.ProbeRow {
        when (kind) {
            0 -> {
            val physical = DiagnosticReport.probeUrl(context, label, url, DiagnosticReport.LaneKind.PHYSICAL)
            return physical
        }
            else -> {
            val proxy = DiagnosticReport.probeUrl(context, label, url, DiagnosticReport.LaneKind.XRAY_SOCKS)
            return proxy
        }
        }
    }
}

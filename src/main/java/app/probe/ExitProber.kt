package app.probe

import app.vpn.MeasureFunction
import app.vpn.MeasureStoppedLambda
import app.vpn.StaleCheck
import com.zalrotec.freeze.remote.AutoExitPolicy
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors

/**
 * Races the Auto candidates: each exit server is timed by a TCP connect to its host and port
 * (at most [parallel] at once), each a fresh sample (MeasureFunction) until the pick goes stale, and
 * AutoExitPolicy picks the winner.
 */
class ExitProber(parallel: Int) {
    private val executor = Executors.newFixedThreadPool(parallel) { r -> Thread(r, "auto-exit-probe").apply { isDaemon = true } }

    fun pickFastest(
        candidates: List<AutoExitPolicy.Candidate>,
        networkKey: String,
        transport: String,
        isStale: StaleCheck,
        netUp: () -> Boolean,
    ): AutoExitPolicy.Sample? {
        val stopped = MeasureStoppedLambda(isStale)
        val fresh = MeasureFunction(LinkedHashMap(), isStale) { candidate, _ ->
            try {
                val uri = URI(candidate.uri)
                val start = System.nanoTime()
                Socket().use { it.connect(InetSocketAddress(uri.host, uri.port), AutoExitPolicy.PROBE_TIMEOUT_MS) }
                (System.nanoTime() - start) / 1_000_000
            } catch (e: Exception) {
                -1L
            }
        }
        return AutoExitPolicy.measure(candidates, executor, { stopped() == true || !netUp() }, { candidate, index -> fresh(candidate, index) as Long })
    }
}

/*
 * Progress callback for TCP checks. It receives passed, total and alive counts, raises an eligible
 * lane's peak of passed checks, and publishes a status line tagged bg-tcp with the start time.
 */
package app.vpn

import android.os.SystemClock

class TcpCheckCallback(
    private val probe: LaneState?,
    private val logger: PublishProgressRef,
    private val startMs: Long,
) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(passed: Any?, total: Any?, alive: Any?): Any? {
        // The arguments arrive untyped, so a null or non-Number argument throws here.
        val p = (passed as Number).toInt()
        val t = (total as Number).toInt()
        val a = (alive as Number).toInt()
        // Для подходящего лейна запоминаем максимум пройденных TCP-проверок и время его достижения.
        probe?.let { s ->
            if (HistoryTapProbe.isLaneEligible(s)) {
                val now = SystemClock.elapsedRealtime()
                // Synchronizing on the lane keeps the compare and both writes together, so the
                // peak count and its timestamp always match.
                synchronized(s) {
                    if (p > s.tcpPassedPeak) {
                        s.tcpPassedPeak = p
                        s.tcpPassedPeakAtMs = now
                    }
                }
            }
        }
        logger.publish("Проверка: TCP $p/$t · живых $a", "bg-tcp", startMs)
        return Unit
    }
}

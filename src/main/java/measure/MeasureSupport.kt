package measure

import app.vpn.StaleCheck

/** Stop test of the auto-exit measurement. */
object MeasureSupport {
    /** True once [check] finds the measurement stale: a newer pick, another network or route, or a cancel. */
    fun stopped(check: StaleCheck): Boolean = check()
}

/*
 * Wraps MeasureSupport.stopped on a StaleCheck as a no-argument function.
 */
package app.vpn

import measure.MeasureSupport

internal class MeasureStoppedLambda(private val check: StaleCheck) : () -> Any? {
    override operator fun invoke(): Any? = MeasureSupport.stopped(check)
}

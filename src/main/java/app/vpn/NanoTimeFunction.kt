/*
 * Clock function returning System.nanoTime, exposed as one shared companion instance.
 */
package app.vpn

internal class NanoTimeFunction : () -> Long {
    override fun invoke(): Long = System.nanoTime()

    companion object {
        @JvmField
        val nanoTimeSource: NanoTimeFunction = NanoTimeFunction()
   }
}

/*
 * Wraps a FutureTask as a Kotlin function value whose invocation runs it.
 */
package app.vpn

import java.util.concurrent.FutureTask

class FutureRunner(private val task: FutureTask<*>) : () -> Unit {

    override fun invoke() {
        task.run()
    }
}

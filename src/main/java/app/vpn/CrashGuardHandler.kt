/*
 * Lets CrashGuard claim an uncaught exception first, and otherwise forwards it to the previous
 * handler.
 */
package app.vpn

class CrashGuardHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        // A null argument or an exception from CrashGuard counts as unhandled.
        val handled = runCatching { CrashGuard.handleUncaught(thread!!, throwable!!) }.getOrDefault(false)
        if (!handled) {
            runCatching { previousHandler?.uncaughtException(thread, throwable) }
        }
    }
}

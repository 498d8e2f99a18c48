/*
 * Writes a crash report for each uncaught exception, ignoring any failure in that write, then
 * hands the exception to the previous handler, if there is one.
 */
package app.net

import android.content.Context

class CrashReportingHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
    private val context: Context
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        try { CrashReporter.writeCrashReport(context, thread, ex) } catch (ignored: Throwable) {}
        previousHandler?.uncaughtException(thread, ex)
    }
}

package app.net

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Диагностика для отладки на TV: собирает крэш-репорт в txt и пишет
 * шаги коннекта в файл и в logcat. Сам ничего не шлёт.
 */
object CrashReporter {
    @Volatile
    var debugEnabled = false

    fun logStep(ctx: Context, step: String) {
        try {
            // writeText overwrites, so the file holds only the latest step and its time.
            File(ctx.filesDir, "tv_connect_attempt.txt").writeText(
                step + "\n[" + SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + "]"
            )
        } catch (ignored: Throwable) {}
        // в logcat идёт только первая строка шага
        Log.i("TV369", "MARK: ${step.lineSequence().firstOrNull()}")
    }

    /** The connect path's name for [logStep]. */
    fun mark(ctx: Context, step: String) = logStep(ctx, step)

    fun writeCrashReport(context: Context, thread: Thread, ex: Throwable) {
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        val exc = "${ex.javaClass.name}: ${ex.message}"
        // место падения: первый кадр из кода приложения, иначе верхний кадр стека
        val where = ex.stackTrace.firstOrNull { it.className.contains("examplevendor") }?.toString()
            ?: ex.stackTrace.firstOrNull()?.toString() ?: "?"
        // Lookup failures or a null list fall back to "?" instead of breaking the report.
        val abi = runCatching { Build.SUPPORTED_ABIS?.joinToString(",") }.getOrNull() ?: "?"
        val body = buildString {
            append("КРАТКО: ").append(exc).append('\n')
                .append("МЕСТО: ").append(where).append('\n')
                .append("ПОТОК: ").append(thread.name).append('\n')
                .append("УСТРОЙСТВО: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" | Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")").append('\n')
                .append("ABI: ").append(abi).append("\n\n")
                .append("--- полный стек ---\n").append(sw)
        }
        // Falls back to internal storage when external storage is unavailable and the call returns
        // null.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val out = File(dir, "tv_crash.txt")
        try { out.parentFile?.mkdirs() } catch (ignored: Throwable) {}
        // Each crash overwrites the previous report; a write failure here propagates to the
        // caller.
        out.writeText(body)
    }
}

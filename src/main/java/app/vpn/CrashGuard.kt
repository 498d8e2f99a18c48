/*
 * Records crashes to a size-capped log file and a short preferences summary, and detects crash
 * loops at startup. Each startupCheck call increments a persisted restart counter and runs
 * recoverInflightConnect. When the counter exceeds 2, it sets a persisted safe flag and calls
 * repairRiskyState, which trims two history rings and clears the quarantine and remote-pack
 * stores. For main-thread crashes, handleUncaught synchronously marks a connect attempt as in
 * flight and sets the safe flag, so the next startupCheck sees both. A daemon thread, started once
 * per process, resets the counter and the safe flag after ten minutes of uptime.
 */
package app.vpn

import android.content.Context
import android.os.Looper
import android.util.Log
import com.zalrotec.freeze.App
import com.zalrotec.freeze.remote.AntiblockVpnService
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Защита APK от повторяющихся крашей.
 *
 * Что делает:
 *  1) Логирует uncaught-краши в crash_guard.log и в last_crash_v1.
 *  2) Считает рестарты: если их больше 2 подряд без сброса — включается SAFE MODE
 *     и чистится рискованное состояние (история автопереключений, карантин, NoVPS remote pack).
 *  3) Если при старте висит незавершённая попытка подключения — тоже чистит рискованное состояние.
 */
object CrashGuard {
    private const val TAG = "CrashGuard369"
    private const val PREFS = "crash_guard_v1"
    private const val KEY_RAPID = "startup_rapid_count_v1"
    private const val KEY_SAFE = "safe_mode_v1"
    private const val KEY_LAST = "last_crash_v1"
    private const val KEY_CONNECT_INFLIGHT = "connect_attempt_inflight"
    private const val KEY_CONNECT_AT = "connect_attempt_at_ms"
    private const val KEY_RECOVERY_COUNT = "recovery_count_v1"
    /**
     * Before each append, crash_guard.log is rotated into crash_guard.prev.log once it exceeds
     * 131072 bytes, so at most one older file is kept.
     */
    private const val RING_MAX_BYTES = 128 * 1024

    // после такого аптайма запуск считается здоровым
    private const val STABLE_UPTIME_MS = 10 * 60_000L

    @Volatile var installed: Boolean = false
    /**
     * Fallback context for logCrash; handleUncaught needs it to persist the crash marker, and if
     * it is null a main-thread crash records nothing in preferences.
     */
    @Volatile var appContext: Context? = null
    /**
     * Makes the healthy-uptime thread start at most once per process, however often startupCheck
     * is called.
     */
    @Volatile var started = false

    private val contextRef = WeakReference<Context>(null)

    /** true => SAFE MODE включён. */
    @Volatile var safeMode: Boolean = false
        get() = field

    /** Если прошлая попытка подключения не завершилась — сбрасывает рискованное состояние. */
    @Synchronized
    fun recoverInflightConnect(context: Context) {
        // Works on the application context so the preferences file is the same one that
        // startupCheck and handleUncaught use.
        val ctx = context.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns at once unless an earlier attempt left the flag true; handleUncaught sets it on
        // a main-thread crash and clearConnectAttempt clears it.
        if (!prefs.getBoolean(KEY_CONNECT_INFLIGHT, false)) return
        val startedAt = runCatching { prefs.getLong(KEY_CONNECT_AT, 0L) }.getOrDefault(0L)
        // Age is milliseconds since the stored start, clamped at 0 if the clock went back, or -1
        // when no start time exists; a start stored 5000 ms ago gives 5000.
        val ageMs = if (startedAt > 0L) (System.currentTimeMillis() - startedAt).coerceAtLeast(0L) else -1L
        Log.w(
            TAG,
            "RECOVERY: connect was inflight (ageMs=$ageMs) — reset risky state [20261103-APK-CRASH-LOOP-GUARD-V1]",
        )
        // Clears the flag and timestamp and bumps the recovery count before repairing, so one
        // stuck attempt triggers recovery only once.
        runCatching {
            prefs.edit()
                .putBoolean(KEY_CONNECT_INFLIGHT, false)
                .remove(KEY_CONNECT_AT)
                .putInt(KEY_RECOVERY_COUNT, prefs.getInt(KEY_RECOVERY_COUNT, 0) + 1)
                .apply()
        }
        repairRiskyState(ctx, reason = "inflight-connect ageMs=$ageMs")
        // Set after the repair; callers read it through crashedDuringConnect.
        recovering = true
    }

    /** Выставляется после восстановления или в SAFE MODE. */
    @Volatile
    var recovering: Boolean = false
    val crashedDuringConnect: Boolean get() = recovering

    /**
     * Clears only the in-flight flag; the stale timestamp is harmless because
     * recoverInflightConnect ignores it while the flag is false.
     */
    fun clearConnectAttempt(service: AntiblockVpnService) {
        runCatching {
            service.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CONNECT_INFLIGHT, false)
                .apply()
        }
    }

    /**
     * Возвращает true, если краш не главного потока можно проглотить (кроме OutOfMemoryError).
     */
    fun handleUncaught(thread: Thread, e: Throwable): Boolean {
        // Every uncaught throwable is logged first, whichever thread it came from and whatever is
        // returned.
        logCrash(appContext, tag = "UNCAUGHT/${thread.name}", e = e)
        // Out-of-memory errors are never reported as swallowable.
        if (e is OutOfMemoryError) return false
        // A crash off the main thread returns true so the caller may swallow it; nothing is
        // persisted for it.
        if (thread != Looper.getMainLooper().thread) return true
        val ctx = appContext ?: return false
        // A main-thread crash marks a connect as in flight with the current time and sets the safe
        // flag, so the next startupCheck both repairs state and enters safe mode whatever the
        // restart count.
        runCatching {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CONNECT_INFLIGHT, true)
                .putLong(KEY_CONNECT_AT, System.currentTimeMillis())
                .putBoolean(KEY_SAFE, true)
                .commit()
        }
        // commit() — запись синхронная.
        return false
    }

    /**
     * Same behaviour as logCrash, under another name.
     */
    fun recordFailure(context: Context?, tag: String, e: Throwable) = logCrash(context, tag, e)

    fun logCrash(context: Context?, tag: String, e: Throwable) {
        // If building the message fails, the headline falls back to the class name alone.
        val head = runCatching { "${e::class.java.name}: ${e.message ?: "(no message)"}" }
            .getOrDefault(e::class.java.name)
        // Keeps only the top 8 frames, joined so each one after the first reads as an indented
        // "at" line.
        val stack = runCatching { e.stackTrace.take(8).joinToString("\n    at ") }.getOrDefault("?")

        // Logcat output happens even when no context is available for the file and preferences
        // writes.
        runCatching { Log.e(TAG, "[$tag] $head\n    at $stack [$TAG_PATCH]") }

        // Uses the passed context, then appContext; with neither, only the logcat line is written.
        val ctx = context?.applicationContext ?: appContext ?: return
        runCatching {
            val f = File(ctx.filesDir, "crash_guard.log")
            // Rotation drops the previous backup and renames the oversized log, so the append
            // below starts a fresh file.
            if (f.length() > RING_MAX_BYTES) {
                val prev = File(ctx.filesDir, "crash_guard.prev.log")
                runCatching { prev.delete() }
                runCatching { f.renameTo(prev) }
            }
            // The timestamp has no year; a new formatter per call means crashes on different
            // threads never share one SimpleDateFormat.
            val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
            val line = "${fmt.format(Date())} [$tag] $head\n    at $stack\n"
            f.appendText(line)
        }
        runCatching {
            // Picks the first frame whose class name contains the app's own package fragment,
            // falling back to the top frame, or "?" when the trace is empty.
            val culprit = e.stackTrace.firstOrNull { it.className.contains("zalrotec") } ?: e.stackTrace.firstOrNull()
            // The summary is capped at 320 characters, and each call overwrites it, so only the
            // latest crash is kept.
            val summary = "[$tag] ${e::class.java.simpleName}: ${e.message ?: "-"} @ ${culprit?.toString() ?: "?"}"
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST, summary.take(320))
                .apply()
        }
    }

    /** Оставляет последние 64 строки ring-буфера, если он разросся. */
    fun trimHistory(context: Context, prefsName: String, key: String) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A missing value or a failed read ends the method without touching the ring.
        val joined = runCatching { prefs.getString(key, null) }.getOrNull()
        if (joined.isNullOrEmpty()) return
        val parts = joined.split('\n')
        // Leaves the ring alone while it has at most 200 lines, at most 819200 characters in
        // total, and no line over 4096 characters.
        if (parts.size <= 200 && joined.length <= 200 * 4096 && parts.all { it.length <= 4096 }) return
        // Otherwise each line is cut to 4096 characters and only the last 64 are kept; 250 lines
        // become 64, while 10 lines with one 5000-character line stay 10, with that line cut.
        val trimmed = parts.asSequence()
            .map { if (it.length > 4096) it.substring(0, 4096) else it }
            .toList()
            .takeLast(64)
        runCatching { prefs.edit().putString(key, trimmed.joinToString("\n")).apply() }
        Log.w(TAG, "purged ring $prefsName/$key lines=${parts.size} -> ${trimmed.size} [20261103-APK-CRASH-LOOP-GUARD-V1]")
    }

    /**
     * Снимает рискованное состояние.
     *  Чистит историю автопереключений, карантин и NoVPS remote pack.
     */
    fun repairRiskyState(context: Context, reason: String) {
        // Each step below is wrapped separately, so one failing store does not stop the others;
        // the histories are only shortened when oversized, not wiped.
        val ctx = context.applicationContext
        Log.w(TAG, "repairRiskyState($reason) [20261103-APK-CRASH-LOOP-GUARD-V1]")
        // 1) ring-история автопереключений
        runCatching { trimHistory(ctx, "auto_failover_history_v9", "events") }
        runCatching { trimHistory(ctx, "apk_auto_route_v1", "history_v1") }
        // 2) карантин
        runCatching {
            // Quarantine entries are removed entirely.
            ctx.getSharedPreferences("auto_failover_white_quarantine_v1", Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
        // 3) NoVPS remote pack
        runCatching { File(ctx.filesDir, "novps_pack_applied.json").delete() }
        // Both the applied-pack file and the remote-pack preferences are removed, so neither copy
        // of the pack survives.
        runCatching {
            ctx.getSharedPreferences("novps_remote_pack_v1", Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
    }

    /**
     * Считает рестарты и включает SAFE MODE при необходимости.
     */
    @Synchronized
    fun startupCheck(app: App) {
        val ctx = app.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A failed read counts as 0, so the first call yields 1.
        val rapid = (runCatching { prefs.getInt(KEY_RAPID, 0) }.getOrDefault(0)) + 1
        // The incremented count is saved before anything else, so a crash later in this start
        // still counts toward the loop.
        runCatching { prefs.edit().putInt(KEY_RAPID, rapid).apply() }
        // Recovery of a stuck connect runs independently of the counter and may repair state even
        // on a first start.
        runCatching { recoverInflightConnect(ctx) }
        // Without a healthy reset in between, the third start gives 3 and turns safe mode on; the
        // first two do not.
        val quickenough = rapid > 2   // >2 рестартов подряд => SAFE MODE
        if (quickenough) {
            runCatching { prefs.edit().putBoolean(KEY_SAFE, true).apply() }
            Log.w(TAG, "SAFE MODE on: rapid restarts x$rapid [$TAG_PATCH]")
            // чистим возможную причину
            repairRiskyState(ctx, reason = "rapid-restart x$rapid")
        }
        // Safe mode also holds when the persisted flag was left by handleUncaught or by an earlier
        // session that never reached stable uptime.
        safeMode = quickenough ||
            (runCatching { prefs.getBoolean(KEY_SAFE, false) }.getOrDefault(false) == true)
        if (safeMode) { recovering = true }

        // Only the first call in a process schedules the reset.
        if (!started) {
            started = true
            // Если прожили достаточно долго — считаем запуск здоровым, счётчик обнуляем.
            runCatching {
                // A daemon thread, so it does not keep the process alive.
                thread(isDaemon = true, name = "crashguard-healthy") {
                    runCatching {
                        // Sleeps 600000 ms; if the process dies sooner, the counter stays and the
                        // next start increments it again.
                        Thread.sleep(STABLE_UPTIME_MS)
                        // The counter is always reset after the wait, but the safe flag is cleared
                        // only if it is set.
                        prefs.edit().putInt(KEY_RAPID, 0).apply()
                        if (prefs.getBoolean(KEY_SAFE, false)) {
                            prefs.edit().putBoolean(KEY_SAFE, false).apply()
                            safeMode = false
                            Log.w(TAG, "SAFE MODE cleared: stable uptime reached [$TAG_PATCH]")
                        }
                    }
                }
            }
        }
    }

    private const val TAG_PATCH = "20261103-APK-CRASH-LOOP-GUARD-V1"
}

package com.zalrotec.freeze

import android.content.Context
import android.util.Log

/** Breadcrumbs of the connect path: the last step reached is kept across a crash of the process. */
object CrashLog {
    fun mark(ctx: Context, step: String) {
        Log.i("CrashLog", step)
        ctx.getSharedPreferences("crash_log", Context.MODE_PRIVATE).edit()
            .putString("last_mark", step).putLong("last_mark_at", System.currentTimeMillis()).commit()
    }
}

package app.vpn

import android.util.Log

/** Breadcrumbs of background jobs in the log, each under its job's tag. */
object BreadcrumbLog {
    fun record(tag: String, message: String) {
        Log.i("Breadcrumb", "$tag: $message")
    }
}

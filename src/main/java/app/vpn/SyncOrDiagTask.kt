package app.vpn

import android.content.Context
import android.util.Log
import com.zalrotec.freeze.tv.TvMainActivity

/**
 * Kind 0 syncs the remote pack; any other kind shows the diagnostic result dialog.
 */
class SyncOrDiagTask(
    private val kind: Int,
    private val context: Context,
    private val message: String,
    private val success: Boolean
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
            try {
                NovpsRemotePack.loadRemotePack(context, success)
            } catch (error: Throwable) {
                Log.w(
                    "NovpsRemotePack",
                    "sync failed reason=$message err=${error.javaClass.simpleName} [20261103-APK-NOVPS-REMOTE-PACK-V3|20261103-APK-NOVPS-REMOTE-PACK-V8|20261104-APK-NOVPS-REMOTE-PACK-V9|20261104-APK-NOVPS-REMOTE-PACK-V10|20261104-APK-NOVPS-REMOTE-PACK-V11|20261104-NOVPS-PACK-KNOBS-V1|20261103-APK-FIX-VPN-ON-CRASH-V1|20261103-APK-NOVPS-PACK-PHYSICAL-FETCH-V1]"
                )
                CrashGuard.logCrash(context, "NovpsRemotePack.sync", error)
            }
            // Cleared after success or failure alike, so a later sync can start.
            NovpsRemotePack.fetchRunning.set(false)
        }
            else -> {
            // Non-zero kinds require a TvMainActivity context; any other context throws
            // ClassCastException here.
            val c = context as TvMainActivity
            c.showStatus((if (success) "✅ " else "❌ ") + message)
            val builder = d2.c(c)
            val params = builder.g as f.d_2
            // Title and body both follow success; on failure the body is just the message.
            params.d = if (success) {
                "Диагностика на VPS"
            } else {
                "Не удалось отправить"
            }
            params.f = if (success) {
                "$message\n\nОткрой на телефоне/ПК:\nhttps://server.example:8443/latest-android-tv-diag.txt\nhttps://server.example/latest-android-tv-diag.txt\n\n[APK-TV-DIAG-UPLOAD-V1|APK-TV-DIAG-FOCUSED-V1|APK-TV-PHYSICAL-TLS-V1|TV-LAYERED-SOCKS-TLS-HTTP-V1]"
            } else {
                message
            }
            builder.c("Понятно", null)
            builder.d()
        }
        }
        return Unit
    }
}

package app.vpn

import android.content.Context
import com.zalrotec.freeze.tv.TvMainActivity

/** The result of the diagnostics upload: status line and dialog (was SyncOrDiagTask's second kind). */
class DiagResultDialog(
    private val context: Context,
    private val message: String,
    private val success: Boolean
) : () -> Unit {
    override fun invoke() {
        // The context must be a TvMainActivity; any other context throws ClassCastException here.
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

/*
 * For kind 0, loads the remote pack. Any Throwable is logged as a warning with the message as its
 * reason and reported to CrashGuard. Other kinds do nothing.
 */
package app.vpn

import android.content.Context
import android.util.Log

/**
 * Kind 0 syncs the remote pack; the diagnostic result dialog is DiagResultDialog.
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
            // This runs after both a successful load and a caught Throwable, so fetchRunning is
            // cleared either way. Other kinds leave the flag untouched.
            NovpsRemotePack.fetchRunning.set(false)
        }
        }
        return Unit
    }
}

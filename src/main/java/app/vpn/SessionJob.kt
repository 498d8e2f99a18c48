/*
 * Looks up the app uid of each package in the session set and logs them together as package=uid
 * pairs.
 */
package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService

/** Logs which app uids the new tunnel session carries. */
class SessionJob(
    private val service: AntiblockVpnService,
    private val packages: Set<String>,
    private val mode: Int
) : Runnable {
    override fun run() {
        val pm = service.packageManager
        val uids = packages.map { pkg ->
            pkg + "=" + try {
                // A package that cannot be resolved shows as ? rather than ending the whole line.
                pm.getApplicationInfo(pkg, 0).uid
            } catch (_: Exception) {
                "?"
            }
        }
        service.log("Session apps: " + uids.joinToString())
    }
}

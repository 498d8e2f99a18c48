/*
 * Forwards each callback message, cast to String, to the VPN service log.
 */
package app.vpn

import com.zalrotec.freeze.remote.AntiblockVpnService
import kotlin.jvm.internal.Lambda

class ServiceMessageSink(
    private val service: AntiblockVpnService,
    private val caseId: Int,
) : Lambda<Unit>(1), (Any?) -> Unit {
    override fun invoke(message: Any?) {
        // A non-String message throws ClassCastException.
        service.log(message as String)
    }
}

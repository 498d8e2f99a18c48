/*
 * Pairs an action with an AtomicBoolean started flag that begins false.
 */
package app.vpn

import java.util.concurrent.atomic.AtomicBoolean

class OnceGuard(val action: () -> Unit) {
    val started = AtomicBoolean(false)
}

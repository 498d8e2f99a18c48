/*
 * Wraps a one-argument function as a Kotlin Lambda; HEX_FORMATTER turns a number's low byte into
 * two hex digits, so -1 gives ff.
 */
package app.net

import app.vpn.VpnState
import kotlin.jvm.internal.Lambda

class ConverterFunction(
    private val converter: (Any?) -> Any?
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return converter(p1)
    }

    companion object {
        val HEX_FORMATTER = ConverterFunction { "%02x".format((it as Number).toByte().toInt() and 0xff) }
        val URI_NORMALIZER = ConverterFunction { VpnState.normalizeUri(it as String) }
    }
}

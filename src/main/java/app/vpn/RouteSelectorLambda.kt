/*
 * One function object whose behavior is chosen by zero. Each branch tests membership in the mode
 * set, and a value of the wrong type makes the cast throw.
 */
package app.vpn

internal class RouteSelectorLambda(private val mode: Set<String>, private val zero: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // With 0, a service in the set gives label=SMART_DNS and any other gives label=VPS. With
        // 1, the result is whether the candidate's uri is in the set.
        return when (zero) {
            0 -> {
                val service = value as String
                "${SmartDns.serviceLabel(service)}=${if (mode.contains(service)) "SMART_DNS" else "VPS"}"
            }
            1 -> mode.contains((value as Candidate).uri)
            2 -> {
                val pair = value as IndexedValue<*>
                val uri = (pair.value as Candidate).uri
                // An IndexedValue maps to 0 when its Candidate's uri (mode 2) or host (any other
                // mode) is in the set, and to 1 when it is not.
                if (mode.contains(uri)) 0 else 1
            }
            else -> {
                val pair = value as IndexedValue<*>
                val host = (pair.value as Candidate).host
                if (mode.contains(host)) 0 else 1
            }
        }
    }
}

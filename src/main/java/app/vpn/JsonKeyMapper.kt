/*
 * One function object with two behaviours chosen by kind. Kind 0 maps an indexed Candidate to 0 if
 * its host is in the given set, and to 1 otherwise. Any other kind turns a key into a quoted key,
 * a colon and the formatted value from the given JSONObject.
 */
package app.vpn

import org.json.JSONObject

internal class JsonKeyMapper(
    private val kind: Int,
    private val arg: Any
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // arg must be a Set<String> for kind 0 and a JSONObject otherwise; a mismatch fails with
        // ClassCastException.
        return when (kind) {
            0 -> {
                val u = p1 as IndexedValue<Candidate>
                val b = u.value
                val host = b.host
                val set = arg as Set<String>
                if (set.contains(host)) 0 else 1
            }
            else -> {
                val s = p1 as String
                val value = JSONObject.quote(s)
                val json = arg as JSONObject
                value + ":" + VpnState.jsonValue(json.opt(s))
            }
        }
    }
}

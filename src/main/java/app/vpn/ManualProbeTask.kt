/*
 * Wraps one probe call as a function of the attempt number, so a caller can invoke it repeatedly
 * with increasing attempts. Modes 0 and 1 treat `value` as a String and call
 * VpnState.probeWithHost. Mode 2, chosen by the secondary constructor, treats `value` as a
 * Candidate. It uses a plain probe when `name` is blank and a host-specific probe otherwise. The
 * invoke argument must be a Number, or the cast throws.
 */
package app.vpn

import android.content.Context

internal class ManualProbeTask(
    private val context: Context,
    private val name: String,
    private val `value`: Any,
    private val flag: Boolean,
    private val list: List<String>,
    private val list1: List<String>,
    private val mode: Int,
) : (Any?) -> Any? {
    /**
     * The parameter order differs from the primary constructor (name before context), and mode is
     * fixed at 2, so `value` must be a Candidate.
     */
    constructor(
        name: String,
        context: Context,
        value: Candidate,
        flag: Boolean,
        list: List<String>,
        list1: List<String>,
    ) : this(context, name, value, flag, list, list1, 2)

    /**
     * `o` is the attempt number. A non-Number argument throws ClassCastException in every branch.
     */
    override fun invoke(o: Any?): Any? {
        return when (mode) {
            // In this call `name` comes second and the string `value` third.
            0 -> VpnState.probeWithHost(
                context,
                name,
                `value` as String,
                flag,
                list,
                list1,
                attempt = (o as Number).toInt(),
            )
            // This is identical to mode 0.
            1 -> VpnState.probeWithHost(
                context,
                name,
                `value` as String,
                flag,
                list,
                list1,
                attempt = (o as Number).toInt(),
            )
            else -> {
                val candidate = `value` as Candidate
                // A blank name, such as "" or "  ", selects the probe without a host.
                if (name.isBlank()) {
                    VpnState.probe(
                        context,
                        candidate.uri,
                        flag,
                        list,
                        list1,
                        attempt = (o as Number).toInt(),
                    )
                } else {
                    // Here the candidate URI comes second and `name` third. That is the reverse of
                    // the positions used by modes 0 and 1.
                    VpnState.probeWithHost(
                        context,
                        candidate.uri,
                        name,
                        flag,
                        list,
                        list1,
                        attempt = (o as Number).toInt(),
                    )
                }
            }
        }
    }
}

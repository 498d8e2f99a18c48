/*
 * Describes a probe outcome with a flag, a numeric code, a message and an object key.
 */
package app.vpn

data class ProbeResult5(val ok: Boolean, val code: Int, val message: String, val objectKey: String) {
    /**
     * Builds a failed result: ok is false and objectKey is empty.
     */
    constructor(code: Int, message: String) : this(false, code, message, "")

    override fun toString(): String = "Result(ok=$ok, code=$code, message=$message, objectKey=$objectKey)"
}

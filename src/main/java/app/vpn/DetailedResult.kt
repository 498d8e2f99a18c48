/*
 * Holds one probe's latency, error or stage text, and success flag, with value equality over all
 * three fields.
 */
package app.vpn

class DetailedResult(val latencyMs: Long, val err: String, val ok: Boolean) {
    /** The stage label ("http-204", an exception name) that the VPS witness trace shows. */
    val witness get() = err

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other is DetailedResult && this.ok == other.ok && this.latencyMs == other.latencyMs) {
            return this.err == other.err
        }
        return false
    }

    override fun hashCode(): Int {
        // The hash folds ok, then latencyMs, then err, multiplying by 31 at each step, so it uses
        // the same fields that equals compares.
        return (this.ok.hashCode() * 31 + this.latencyMs.hashCode()) * 31 + this.err.hashCode()
    }

    override fun toString(): String {
        return "DetailedResult(ok=" + this.ok + ", latencyMs=" + this.latencyMs + ", err=" + this.err + ")"
    }
}

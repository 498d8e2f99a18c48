/*
 * Records one provider probe with its observed IP, optional round-trip time and unlock flag,
 * compared by value over all four fields.
 */
package app.vpn

class ProbeSample(val providerId: String, val ip: String, val rttMs: Long?, val unlock: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other is ProbeSample && this.providerId == other.providerId) {
            return (this.ip == other.ip && this.rttMs == other.rttMs && this.unlock == other.unlock)
        }
        return false
    }

    override fun hashCode(): Int {
        // A null rttMs hashes as 0, which fits equals treating two null times as equal.
        return ((this.providerId.hashCode() * 31 + this.ip.hashCode()) * 31 + (this.rttMs?.hashCode() ?: 0)) * 31 + this.unlock.hashCode()
    }

    override fun toString(): String {
        return "ProbeSample(providerId=" + this.providerId + ", ip=" + this.ip + ", rttMs=" + this.rttMs + ", unlock=" + this.unlock + ")"
    }
}

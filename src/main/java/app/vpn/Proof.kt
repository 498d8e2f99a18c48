/*
 * Records a completed check for a route epoch on a given network and transport. All four fields,
 * completion time included, must match for equality, so two proofs for one epoch differ when their
 * completion times differ.
 */
package app.vpn

class Proof(
    val epoch: Int,
    val completedAtMs: Long,
    val networkKey: String,
    val transport: String,
) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is Proof &&
            this.epoch == other.epoch &&
            this.networkKey == other.networkKey &&
            this.transport == other.transport &&
            this.completedAtMs == other.completedAtMs
    }

    override fun hashCode(): Int =
        ((this.epoch.hashCode() * 31 + this.networkKey.hashCode()) * 31 + this.transport.hashCode()) * 31 + this.completedAtMs.hashCode()

    override fun toString(): String =
        "Proof(epoch=" + this.epoch +", networkKey=" + this.networkKey +", transport=" + this.transport +", completedAtMs=" + this.completedAtMs + ")"
}

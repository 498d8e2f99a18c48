/*
 * Identifies a route holder by network key, generation, route epoch and exit fingerprint. Equality
 * requires all four to match, so a change in any single field makes a different owner.
 */
package app.vpn

class Owner(
    @JvmField val networkKey: String,
    val generation: Int,
    val routeEpoch: Int,
    @JvmField val exitFingerprint: String,
) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is Owner &&
            this.generation == other.generation &&
            this.routeEpoch == other.routeEpoch &&
            this.networkKey == other.networkKey &&
            this.exitFingerprint == other.exitFingerprint
    }

    /**
     * The hash folds generation, routeEpoch, networkKey and exitFingerprint, multiplying by 31 at
     * each step.
     */
    override fun hashCode(): Int =
        ((this.generation.hashCode() * 31 + this.routeEpoch) * 31 + this.networkKey.hashCode()) * 31 + this.exitFingerprint.hashCode()

    override fun toString(): String =
        "Owner(generation=" + this.generation +", routeEpoch=" + this.routeEpoch +", networkKey=" + this.networkKey + ", exitFingerprint=" + this.exitFingerprint + ")"
}

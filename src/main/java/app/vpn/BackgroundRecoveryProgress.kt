package app.vpn

/** What the white-route proof of a background recovery owner last published: status, proof step, when. */
class BackgroundRecoveryProgress(val owner: RecoveryOwner) {
    @Volatile var status = ""
    @Volatile var proof: String? = null
    @Volatile var updatedAtMs = 0L
}

package app.vpn

/** The passive reconnect of the route after an exit error. */
object PassiveReconnectManager {
    /** Whether the exit refused the route because its traffic quota is used up. */
    fun isQuotaExhaustedError(error: String): Boolean = error.contains("quota", ignoreCase = true)
}

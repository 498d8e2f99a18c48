/*
 * Holds the outcome of a login attempt, with optional fields left null or false by default.
 */
package app.vpn

data class LoginResult(
    val ok: Boolean,
    val error: String? = null,
    val vlessLink: String? = null,
    val trialWarning: String? = null,
    val payUrl: String? = null,
    val expired: Boolean = false,
    val needsVerification: Boolean = false,
)

package app.vpn

/**
 * Equality covers attempt, check time and scope, so one attempt checked twice gives unequal hints.
 */
data class Hint(val attempt: Attempt, val checkedAtElapsed: Long, val scope: Scope)

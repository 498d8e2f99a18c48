/*
 * Carries a validation outcome: a pass flag, optional error text and a same-version flag.
 */
package app.net

data class ValidationResult(
    val valid: Boolean,
    val error: String? = null,
    val sameVersion: Boolean = false
)

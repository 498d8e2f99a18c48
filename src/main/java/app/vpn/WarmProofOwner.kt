package app.vpn

/**
 * Equality compares all five fields, as in any data class.
 */
internal data class WarmProofOwner(
    val generation: Int,
    val monitorEnabled: Boolean,
    val networkKey: String,
    val transport: String,
    val exitSelection: String,
)

/*
 * Holds one parsed server endpoint; endpointKey and transport simply return uri and type.
 */
package app.vpn

data class Candidate(
    val uri: String,
    val host: String,
    val port: Int,
    val type: String,
    val security: String,
    val isVision: Boolean,
    val label: String
) {
    val endpointKey get() = uri
    val transport get() = type
}

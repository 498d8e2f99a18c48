/*
 * Holds a nullable cellular relay host plus extra relay hosts and remote URLs.
 */
package app.vpn

internal data class CellularPatch(
    val cellularRelayHost: String?,
    val extraRelayHosts: java.util.ArrayList<String>,
    val remoteUrls: java.util.ArrayList<String>
)

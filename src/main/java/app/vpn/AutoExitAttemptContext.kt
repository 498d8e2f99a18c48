/*
 * Immutable value record grouping network, transport, epoch, stop serial, intent generation and
 * server identifiers.
 */
package app.vpn

internal data class AutoExitAttemptContext(
    val networkKey: String,
    val transport: String,
    val baseEpoch: Int,
    val stopSerial: Int,
    val intentGeneration: Long,
    val serverId: String
)

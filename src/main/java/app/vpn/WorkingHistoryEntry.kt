/*
 * Records a server that worked, with its success count, best ping and timestamps.
 */
package app.vpn

data class WorkingHistoryEntry(
    val uri: String,
    val host: String,
    val port: Int,
    val label: String,
    val lastSuccessMs: Long,
    val successCount: Int,
    val transport: String,
    val bestPingMs: Long,
    val lastWorkedMs: Long,
)

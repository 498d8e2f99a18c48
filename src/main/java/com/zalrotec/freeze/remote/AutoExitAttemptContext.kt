/*
 * Holds the network, transport, counters and server id of one automatic exit attempt.
 */
package com.zalrotec.freeze.remote

data class AutoExitAttemptContext(
    val networkKey: String,
    val transport: String,
    val baseEpoch: Int,
    val stopSerial: Int,
    val intentGeneration: Long,
    val serverId: String,
)

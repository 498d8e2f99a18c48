/*
 * Records a chosen exit server together with the context that proofMatches compares against.
 */
package com.zalrotec.freeze.remote

data class AutoExitSelection(
    val serverId: String, val uri: String, val httpsMs: Long,
    val networkKey: String, val transport: String, val baseEpoch: Int,
    val generation: Long, val measuredAtMs: Long, val stopSerial: Int = 0,
)

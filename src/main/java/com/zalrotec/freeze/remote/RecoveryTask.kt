package com.zalrotec.freeze.remote

import app.vpn.NetworkIdentity

/** A queued TUN rebind or full restart of the service, for one route epoch and generation. */
data class RecoveryTask(
    val id: Long,
    val kind: AntiblockVpnService.RecoveryKind,
    val epoch: Int,
    val generation: Int,
    val reason: String,
    val preserveAuto: Boolean,
    val deadline: Long,
    val handoff: NetworkIdentity?,
    val rebind: Boolean
) {
    val deadlineMs: Long get() = deadline
    val detail: String get() = reason
    val engineEpoch: Int get() = epoch
}

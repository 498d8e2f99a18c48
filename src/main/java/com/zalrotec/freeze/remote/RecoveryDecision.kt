package com.zalrotec.freeze.remote

import app.vpn.NetworkIdentity

/** The service's queue entries and the recovery passes name this one record by these names. */
typealias RecoveryTask = RecoveryDecision
typealias RecoveryState = RecoveryDecision

/** A queued TUN rebind or full restart of the service, for one route epoch and generation. */
data class RecoveryDecision(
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
    val routeId: Int get() = epoch
    val handle: Long get() = id
}

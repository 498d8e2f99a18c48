package app.vpn

/** A network the engine offers to keep serving across a change of the physical network. */
data class HandoffCandidate(val networkKey: String, val networkType: String, val epoch: Int, val deadlineMs: Long)

/** The network proof an engine handoff carries is the offered network. */
typealias StableLink = HandoffCandidate

/** The service checks an ENGINE_CHANGED against the ack its sender waits on. */
typealias HandoffToken = EngineHandoffAck

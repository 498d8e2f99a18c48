package app.vpn

import java.util.concurrent.Callable

/** Runs one whitelist request body under its cancel scope, or grades a physical probe session. */
class ProbeCallable private constructor(private val run: () -> Any?) : Callable<Any?> {
    constructor(request: CancelableRequest, body: (CancelableRequest) -> Any?) : this({
        request.throwIfCancelled()
        body(request)
    })

    /**
     * Mode 0: waits for the routes [session] started and grades what they gave with [mapper]; a
     * cancel, a stale network, the deadline or a busy pool ends the wait with that status.
     */
    internal constructor(mapper: ProbeSummaryMapper, mode: Int, session: ProbeSession) : this({
        val status = try {
            session.routes.forEach { route -> session.awaitRoute(route) {} }
            TaskOutcome.COMPLETE
        } catch (e: ProbeException) {
            e.reason
        }
        mapper(session.finish(status))
    })

    override fun call(): Any? = run()
}

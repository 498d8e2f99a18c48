package app.vpn

import java.util.concurrent.Callable

/** Runs one whitelist request body under its cancel scope. */
class ProbeCallable(private val request: CancelableRequest, private val body: (CancelableRequest) -> Any?) : Callable<Any?> {
    override fun call(): Any? {
        request.throwIfCancelled()
        return body(request)
    }
}

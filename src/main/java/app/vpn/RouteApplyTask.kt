/*
 * Wraps one VpnState.applyRoutes call as a function value, so it can be queued and run later.
 * Bypass packages and a new UtlsFingerprint are computed only when it is invoked. forceRebuild =
 * true is passed explicitly only when requested; otherwise the parameter is left to applyRoutes'
 * default.
 */
package app.vpn

import android.content.Context

class RouteApplyTask(
    private val spec: VlessConfig,
    private val useTun: Boolean,
    private val routes: List<EngineRoute>,
    private val extras: List<EngineRoute>,
    private val context: Context,
    private val forceRebuild: Boolean
) : () -> Any? {

    override fun invoke(): Any? {
        val bypass = VpnState.bypassPackages(context)
        val runtime = UtlsFingerprint()
        return if (forceRebuild) {
            VpnState.applyRoutes(
                spec, useTun, routes, extras,
                forceRebuild = true,
                bypass = bypass,
                runtime = runtime,
                context = context
            )
        } else {
            VpnState.applyRoutes(
                spec, useTun, routes, extras,
                bypass = bypass,
                runtime = runtime,
                context = context
            )
        }
    }
}

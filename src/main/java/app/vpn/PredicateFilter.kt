/*
 * With kind 0, keeps SavedAccount items whose chainUuid equals value. With any other kind, keeps
 * ProbeResult3 items whose provider route key differs from value.
 */
package app.vpn

internal class PredicateFilter<in T>(
    private val value: kotlin.String,
    private val kind: kotlin.Int
) : kotlin.jvm.functions.Function1<T, kotlin.Boolean> {
    override fun invoke(result: T): kotlin.Boolean =
        if (kind == 0) {
            (result as SavedAccount).chainUuid == value
        } else {
            !VpnState.routeKey((result as ProbeResult3).candidate.providerId).equals(value)
        }
}

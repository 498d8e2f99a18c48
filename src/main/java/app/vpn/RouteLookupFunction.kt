package app.vpn

internal class RouteLookupFunction(
    private val appUpdateRef: LinkedHashMap<*, *>,
    private val variant: Int
) : Function1<Any?, Any?> {
    /**
     * Variant 0 expects a String URI and any other variant a FastReserveRec; a wrong argument type
     * throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? =
        if (variant == 0) {
            val uri = p1 as String
            // The safe-nullable cast yields null when nothing is stored under this key.
            appUpdateRef[VpnState.keyOf(uri)] as Candidate?
        } else {
            val route = p1 as FastReserveRec
            // The entry's raw text is parsed only when one is stored for this route.
            val raw = (appUpdateRef[route.id] as ReserveEntry?)?.raw
            if (raw != null) WhitelistManager.parseEntry(raw) else null
        }
}
